/*
 * Lists four audio encodings, WAV, MP3, AMR and FLAC, as enum constants.
 */
package gpc.myweb.hinet.net.AudioMaster;

enum AudioFormat {
    WAV,
    MP3,
    AMR,
    FLAC
}
