/*
 * Analyzes one chunk of 16-bit samples on its own thread. The samples go to the level meter first.
 * When there are at least bufferSize samples per channel, the spectrum is computed into
 * spectrumData, for example needing 2048 shorts for 1024 stereo frames.
 */
package gpc.myweb.hinet.net.AudioMaster;

final class ShortChunkProcessor extends Thread {
private final short samples[];
	
final MainService service;
ShortChunkProcessor(MainService service,short [] samples)
{
        super();
        this.service=service;
        this.samples=samples;
}
@Override
public final void run()
{
        if(service.levelMeter != null)
                service.levelMeter.writeShorts(samples);
        // The threshold is bufferSize per channel, because each element is already a sample.
        if(service.audioAnalyzer != null && samples.length >= service.bufferSize * service.channels)
                service.spectrumData = service.audioAnalyzer.computeSpectrum(samples, service.channels);
        // This call also runs when the chunk was too short to analyze, so it ends every run.
        MainService.clearAnalyzeThread(service);
}
}
