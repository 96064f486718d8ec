package gpc.myweb.hinet.net.AudioMaster;

/**
 * Feeds one byte chunk to the renderer and analyzer on its own thread, then reports completion.
 */
final class RecordChunkProcessor extends Thread {
private final byte data[];
final MainService service;
RecordChunkProcessor(MainService service , byte[] data)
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
        // The byte length is compared with bufferSize * 2 * channels, since each sample is two bytes.
        if(service.audioAnalyzer != null && data.length >= service.bufferSize * 2 * service.channels)
                service.spectrumData = service.audioAnalyzer.computeSpectrum(data, service.channels);
        MainService.clearAnalyzeThread(service);
}
}
