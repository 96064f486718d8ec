package gpc.myweb.hinet.net.AudioMaster;

/**
 * Feeds one byte chunk to the renderer and analyzer off the caller's thread, then reports
 * completion.
 */
final class ApeChunkProcessor extends Thread {
private final byte data[];
final MainService service;
ApeChunkProcessor(MainService service,byte[] data)
{
        super();
        this.service=service;
        this.data=data;
}
@Override
public final void run()
{
if(service.levelMeter != null)
service.levelMeter.writeBytes(data);
// bufferSize counts 16-bit frames, so twice as many bytes per channel are needed. Example: 1024
// stereo frames need 4096 bytes.
if(service.audioAnalyzer != null && data.length >= service.bufferSize * 2 * service.channels)
service.spectrumData = service.audioAnalyzer.computeSpectrum(data, service.channels);
// Reported even when analysis was skipped.
MainService.clearAnalyzeThread(service);
}
}
