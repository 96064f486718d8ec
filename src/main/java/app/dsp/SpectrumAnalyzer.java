package app.dsp;

/**
 * 頻譜分析儀,可對聲音經過一系列 fft 轉換,並產生分析資料
 * 
 */
public final class SpectrumAnalyzer {
	private double sampleRate; // 取樣頻率
	private int frameSize; // FFT 框大小
	private int peakIndex; // 尖峰索引
	private double peakFrequency; // 尖峰頻率
	private double peakMagnitude; // 尖峰振幅

	/**
	 * @param sampleRate
	 *            取樣頻率
	 * @param frameSize
	 *            每次 FFT 轉換的音框大小
	 */
	public SpectrumAnalyzer(final double sampleRate, final int frameSize) {
		this.sampleRate = sampleRate;
		this.frameSize = frameSize;
	}

	/**
	 * 對傳入的 short[] 作 FFT 分析,並產生頻譜值
	 * 
	 * @param arSamples
	 * @param sampleSkip
	 */
	public final double[] computeSpectrum(final short[] arSamples,
			final int sampleSkip) {
		// 複數陣列
		Complex[] cmpAftFft = new Complex[frameSize];
		// 頻譜陣列
		double[] spectrum = new double[frameSize / 2];
		// 準備複數陣列
		for (int i = 0; i < frameSize; i++) {
			// 取得聲音 資料
			final int sample = arSamples[i * sampleSkip];
			// 轉換成 double
			final double value = sample / 32768.0f;
			// 更新複數陣列,並以取出 value 為實數部分
			cmpAftFft[i] = new Complex(value, 0);
		}
		// 執行 fft
		cmpAftFft = FFT.fft(cmpAftFft);
		// 清除上次最大值與索引
		peakMagnitude = 0;
		peakIndex = 0;
		// 計算 fft 各分量值,並找出峰值.因為對稱性,所以只需要 frameSize/2
		for (int i = 0; i < frameSize / 2; i++) {
			// 把複數的實數與虛數平方開根號後,完為各項頻率分量的值
			spectrum[i] = Math.sqrt(Math.pow(cmpAftFft[i].getReal(), 2)
					+ Math.pow(cmpAftFft[i].getImaginary(), 2));
			// 順便更新尖峰振幅與索引
			if (spectrum[i] > peakMagnitude) {
				peakMagnitude = spectrum[i];
				peakIndex = i;
			}
		}
		return spectrum;
	}

	/**
	 * 對傳入的 byte[] 作 FFT 分析,並產生頻譜值
	 * 
	 * @param frame
	 * @param sampleSkip
	 */
	public final double[] computeSpectrum(final byte[] frame, final int sampleSkip) {
		// 複數陣列
		Complex[] cmpAftFft = new Complex[frameSize];
		// 頻譜陣列
		double[] spectrum = new double[frameSize / 2];
		// 準備複數陣列
		for (int i = 0; i < frameSize; i++) {
			// 取得聲音 byte[] 資料,因為 2 個 byte 表示一個聲音,所以這裡 *2
			final int sample = (0x00FF & frame[i * 2 * sampleSkip]) | frame[i * 2 * sampleSkip + 1] << 8;
			// 轉換成 double
			final double value = sample / 32768.0;
			// 更新複數陣列,並以取出 value 為實數部分
			cmpAftFft[i] = new Complex(value, 0);
		}
		// 執行 fft
		cmpAftFft = FFT.fft(cmpAftFft);
		// 清除上次最大值與索引
		peakMagnitude = 0;
		peakIndex = 0;
		// 計算 fft 各分量值,並找出峰值.因為對稱性,所以只需要 frameSize/2
		for (int i = 0; i < frameSize / 2; i++) {
			// 把複數的實數與虛數平方開根號後,完為各項頻率分量的值
			spectrum[i] = Math.sqrt(Math.pow(cmpAftFft[i].getReal(), 2)
					+ Math.pow(cmpAftFft[i].getImaginary(), 2));
			// 順便更新尖峰振幅與索引
			if (spectrum[i] > peakMagnitude) {
				peakMagnitude = spectrum[i];
				peakIndex = i;
			}
		}
		return spectrum;
	}

	/**
	 * 取得尖峰頻率
	 */
	public final double getPeakFrequency() {
		// 尖峰頻率
		peakFrequency = peakIndex * (sampleRate / frameSize);
		return peakFrequency;
	}

	/**
	 * 取得尖峰強度
	 */
	public final double getPeakMagnitude() {
		return peakMagnitude;
	}
}
