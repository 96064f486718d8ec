/*
 * Draws meters on a SurfaceView from its own thread: a waveform from levelMeter samples, spectrum
 * bars from spectrumData, and a peak bar with a frequency label. The service's viewMode picks
 * which are drawn. Without active input the waveform and spectrum show flat baselines and the peak
 * bar is left out. start and stop create and join the drawing thread, which reads service fields
 * on every frame.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

final class VisualizerView extends SurfaceView implements Runnable {
    final MainService service;
    
    Thread thread = null;  
    /**
     * Volatile so the drawing thread sees the write made by stop and leaves its loop.
     */
    volatile boolean running = false;
    SurfaceHolder holder;
    

    public VisualizerView(MainService service, Context context) {
        super(context);
        this.service = service;
        
        holder = getHolder();
    }
    
    /**
     * Does nothing if already running, so repeated calls never start a second thread.
     */
    public final void start() {  
        if (!running) {  
            Log.i("gpc", "surface thread is running");
            running = true;  
            thread = new Thread(this);  
            thread.start();  
        }  
    }

    /**
     * Clears running, then waits for the drawing thread to end; a failed join is retried until it
     * succeeds.
     */
    public final void stop() {  
        if (running) {  
            Log.i("gpc", "surface thread is bye");
            running = false;  
            boolean retry = true;  
            while (retry) {  
                try {  
                    if (thread != null)  
                        thread.join();  
                    retry = false;  
                } catch (Exception e) {  
                    e.printStackTrace();  
                }  
            }  
        }  
    }

    private int tickCount = 0;
    private String hzLabel = "";
    
    @Override
    public final void run(){
        while (running) {
            // Sleeps 200 ms between checks, without drawing, while the screen is off, the surface
            // is invalid, or the view or the overlay is hidden.
            if (service.screenOff || !holder.getSurface().isValid() ||
                getVisibility() != View.VISIBLE || service.overlayLayout.getVisibility() != View.VISIBLE) {
                try { Thread.sleep(200); } catch(Exception e1) { }
                continue;
            }


            // Every locked canvas is posted at the end of the same pass; nothing leaves the loop
            // between the two calls. A surface destroyed since the check above gives no canvas.
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) continue;
            // Clears the whole surface so the previous frame does not show through.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            Paint fillPaint = new Paint();
            fillPaint.setARGB(255, 55, 55, 55);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            // Size in dp: at density 2 this is 510 by 174 pixels. The 20 px side margins below are
            // raw pixels.
            final int canvasHeight = (int) (87 * service.density);
            final int canvasWidth = (int) (255 * service.density);
            
            int waveColor = Color.rgb(150, 204, 237);
            int green = Color.rgb(152, 242, 180);

            int offset = 0;
            // offset shifts the spectrum and peak bar: 77 dp down in viewMode 0, below the
            // waveform, and 76.5 dp up in viewMode 3, where only the peak bar is drawn.
            if (service.viewMode == 0)    offset = (int) (77 * service.density);
            if (service.viewMode == 3)    offset = (int) (-76.5 * service.density);

            if (service.viewMode == 0 || service.viewMode == 1) {
                int[] data = null;
                if (service.levelMeter != null) {
                    data = service.levelMeter.drain();
                }
                fillPaint.setStrokeWidth(0);
                // Without active input or samples, only the 2 px centre line is drawn.
                if (service.active && data != null) {
                    Rect rect = new Rect(10 * 2, canvasHeight / 2 - 1, 
                            canvasWidth - 8 * 2 - 4, canvasHeight / 2 + 1);
                    fillPaint.setColor(waveColor);
                    canvas.drawRect(rect, fillPaint);
                    int midY = canvasHeight / 2;
                    // Bars stop 18 px short of the top and bottom: at midY 87 the tallest bar is
                    // 69 px.
                    int maxAmplitude = midY - 9 * 2;
                    for (int x = 0; x < canvasWidth; x++) {
                        // One pixel column per sample, with ±16384 mapped to half the height; at
                        // midY = 87 a sample of 8192 gives 43. The loop stops at the right margin,
                        // so data needs at least that many entries.
                        int amplitude = data[x] * midY / 16384;
                        int right = x + 1 + 10 * 2;
                        if (right > canvasWidth - 8 * 2 - 4)
                            break;
                        Rect bar;
                        if (amplitude > 0) {
                            if (amplitude > maxAmplitude)
                                amplitude = maxAmplitude;
                            bar = new Rect(x + 10 * 2, midY - amplitude, right, midY);
                        } else {
                            if (amplitude < -maxAmplitude)
                                amplitude = -maxAmplitude;
                            bar = new Rect(x + 10 * 2, midY, right, midY - amplitude);
                        }
                        fillPaint.setColor(waveColor);
                        canvas.drawRect(bar, fillPaint);
                    }
                } else {
                    Rect rect = new Rect(10 * 2, canvasHeight / 2 - 1, 
                            canvasWidth - 8 * 2 - 4, canvasHeight / 2 + 1);
                    fillPaint.setColor(waveColor);
                    canvas.drawRect(rect, fillPaint);

                }
            }
            
            if (service.viewMode == 0 || service.viewMode == 2) {
                fillPaint.setStrokeWidth(2);
                // The spectrum is drawn only when its length is exactly half the buffer size; any
                // other length shows the baseline.
                if (service.active &&
                    service.audioAnalyzer != null && service.spectrumData != null &&
                    service.spectrumData.length == service.bufferSize / 2) {
                    
                    int[] data = new int[service.spectrumData.length];
                    for (int i = 0; i < data.length; i++) {
                        // Magnitude times bar height times 8, square-rooted, minus 35, clamped to
                        // 0..canvasHeight-36. At canvasHeight 174 a value of 10 gives sqrt(11040),
                        // about 105, so a 70 px bar; 0.5 gives 0.
                        int value = (int) (service.spectrumData[i] * (canvasHeight-36) * 8.0);
                        if (value < 0) value = 1;
                        data[i] = (int) (Math.sqrt(value) - 35);
                        if (data[i] <= 0)
                            data[i] = 0;
                        if (data[i] > canvasHeight - 36)
                            data[i] = canvasHeight - 36;
                    }
                    // With a 44100 rate and a 2048 buffer, the ratio is 21 by integer division, so
                    // 16000 / 21 + 2 = 763 bins, capped at data.length.
                    int width = 16000 / (service.recordSampleRate / service.bufferSize) + 2;
                    if (width >= data.length) width = data.length;
                    // Every third bin from index 1 is drawn as a 2 px bar at x = 2i + 20, so bins
                    // 1, 4 and 7 start at 22, 28 and 34.
                    for (int i = 1; i < width; i += 3) {
                        int top = canvasHeight - data[i];
                        // An empty bin still gets a 2 px bar, which is then lifted 18 px above the
                        // bottom and shifted by offset.
                        if (top == canvasHeight) top = canvasHeight - 2;
                        top -= 18;
                        top += offset;
                        int bottom = canvasHeight - 18 + offset; 
                        int right = 2 * i + 2 + 10 * 2;
                        if (right > canvasWidth - 8 * 2 - 4)
                            break;
                        int left = 2 * i + 10 * 2;
                        Rect rect = new Rect(left, top, right, bottom);
                        // A vertical green-to-orange gradient over the canvas height colors each
                        // bar by its position; the shader overrides the plain color set next.
                        Shader shader = new LinearGradient(0.0F, 0.0F, 0.0F, canvasHeight, 
                                green, Color.rgb(255, 170, 142), Shader.TileMode.MIRROR);
                        fillPaint.setShader(shader);
                        fillPaint.setColor(green);
                        canvas.drawRect(rect, fillPaint);
                    }
                } else {
                    Rect rect = new Rect(10 * 2, canvasHeight - 2 - 18 + offset, 
                                                 canvasWidth - 8 * 2 - 4, canvasHeight - 18 + offset);
                    fillPaint.setColor(green);
                    canvas.drawRect(rect, fillPaint);
                }
            }
            
            if (service.active) {
                // peakLevel / 3.6 gives up to 32 segments: at 90 it is 25, and at density 2 each
                // segment is (510 - 16) / 32 = 15 px, so the bar ends at 25 × 15 + 20 - 8 = 387.
                int value = (int) (service.peakLevel / 3.6f);  
                if (value > 0) {
                    if (value > 32)
                        value = 32;
                    int width = (canvasWidth - 8 * 2) / 32;

                    Rect rect = new Rect((int) (10 * 2 + 0.1 * service.density),
                                         (int) (canvasHeight - 1 * service.density) + offset, 
                            (int) (value * width + 10 * 2 - 4 * service.density),
                            (int) (canvasHeight + 11 * service.density) + offset
                    );

                    Paint paint = new Paint();
                    Shader shader = new LinearGradient(
                            0.0f, 0.0f, canvasWidth, 0.0f,
                            Color.rgb(16, 255, 0), Color.rgb(255, 16, 0), Shader.TileMode.MIRROR);
                    paint.setShader(shader);

                    canvas.drawRect(rect, paint);

                    if (service.peakFrequency > 0) {
                        // Starting at 0, the label is built at once; tickCount then counts from 1
                        // to 10, so the label is rebuilt on every tenth frame that has a peak
                        // frequency.
                        if (tickCount % 10 == 0) {
                            hzLabel = ((int) service.peakFrequency) + " HZ";
                            tickCount = 1;
                        } else {
                            tickCount += 1;
                        }

                        Paint textPaint = new Paint();
                        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        textPaint.setColor(Color.WHITE);
                        textPaint.setTextSize(12 * service.density);
                        textPaint.setTypeface(service.fontAlt);
                        textPaint.setTextAlign(Paint.Align.CENTER);

                        // The label is centred between the bar's left edge and where a full
                        // 32-segment bar would end, and sits 4 dp below the bar's vertical middle.
                        float meterEnd = (float) (10 * 2 + width * 32 - 3.8 * service.density);
                         
                        canvas.drawText(hzLabel, (meterEnd + rect.left) * 0.5f,
                                 0.5f * (rect.top + rect.bottom) + 4 * service.density, textPaint);
                    }
                }
            }
             
            holder.unlockCanvasAndPost(canvas);  
        }
    } 
  
}
