package gpc.myweb.hinet.net.AudioMaster;

/**
 * Feeds one byte chunk to the renderer and analyzer off the caller's thread, then reports
 * completion.
 */
final class WavChunkProcessor extends Thread {
private final byte data[];
final MainService service;
WavChunkProcessor(MainService service,byte[] data)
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
// bufferSize counts frames, so bytes must be at least twice that per channel before analysis runs.
if(service.audioAnalyzer != null && data.length >= service.bufferSize * 2 * service.channels)
service.spectrumData = service.audioAnalyzer.computeSpectrum(data, service.channels);
MainService.clearAnalyzeThread(service);
}
}
