package gpc.myweb.hinet.net.AudioMaster;

/**
 * Feeds one byte chunk to the renderer and analyzer off the caller's thread, then reports
 * completion.
 */
final class ByteChunkProcessorA extends Thread {
private final byte data[];
final MainService service;
ByteChunkProcessorA(MainService service,byte[] data)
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
// bufferSize counts 16-bit samples, so twice as many bytes are needed. Example: 1024 samples need
// 2048 bytes.
if(service.audioAnalyzer != null && data.length >= service.bufferSize * 2)
service.spectrumData = service.audioAnalyzer.computeSpectrum(data, service.channels);
// Reported even when analysis was skipped.
MainService.clearAnalyzeThread(service);
}
}
