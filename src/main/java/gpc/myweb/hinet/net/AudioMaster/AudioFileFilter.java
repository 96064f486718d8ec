/*
 * Accepts readable, non-empty files whose names end in one of six extensions (mp3, flac, wav, ape,
 * amr, cue) and, when a keyword is set, also contain it. Readable directories with at least one
 * entry are accepted whatever the keyword.
 */
package gpc.myweb.hinet.net.AudioMaster;

import java.io.File;
import java.io.FilenameFilter;

public final class AudioFileFilter
    implements FilenameFilter
{
    /**
     * Compared against the lowercased filename, so a keyword with uppercase letters never matches;
     * null turns the keyword test off.
     */
    String keyword;

    public AudioFileFilter()
    {
        keyword = null;
    }

    @Override
    public final boolean accept(File dir, String filename)
    {
        boolean accepted;
        File f;

        accepted = true;

        // there is physical file
        f = new File(dir.getAbsolutePath() + "/" + filename);
        if (!f.isFile() ||
            !f.canRead() ||
            f.length() <= 0L ||
            (keyword != null && !filename.toLowerCase().contains(keyword))) { 
            if (f.isDirectory() &&
                f.canRead() &&
                f.listFiles().length > 0)
                return accepted;
            return false;
        }
        if (filename == null || filename.length() == 0)
            accepted = false;
        else if(!filename.toLowerCase().endsWith(".mp3") && !filename.toLowerCase().endsWith(".flac")
            && !filename.toLowerCase().endsWith(".wav" )
            && !filename.toLowerCase().endsWith(".ape" )
            && !filename.toLowerCase().endsWith(".amr" )
            && !filename.toLowerCase().endsWith(".cue" ) )
            return false;
        return accepted;
    }
}
