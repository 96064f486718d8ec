package gpc.myweb.hinet.net.AudioMaster;

/**
 * Same as the byte processors, but for 16-bit samples.
 */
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
        if(service.spectrumRenderer != null)
                service.spectrumRenderer.updateSamples(samples);
        // The threshold is bufferSize itself, because each element is already a sample.
        if(service.audioAnalyzer != null && samples.length >= service.bufferSize)
                service.spectrumData = service.audioAnalyzer.analyzeSamples(samples, service.channelCount);
        // Always called, even when the chunk was too short to analyze.
        service.processingCompleted();
}
}
