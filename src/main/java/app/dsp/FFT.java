package app.dsp;

/**
 * FFT <br>
 * 此處為一個利用遞迴來實作的 fft
 * 
 */
public final class FFT {
	/**
	 * 該函式會將沒經 fft 轉換過的複數陣列 x,以 n 點 fft 運算後,把結果傳回到一個複數陣列內.
	 * 
	 * @param x
	 *            沒經 fft 轉換過的複數陣列
	 */
	public static Complex[] fft(final Complex[] x) {
		// 取得 x 的長度
		final int n = x.length;
		Complex[] w; // 結果陣列
		// 基底
		if (n == 1) {
			w = new Complex[1];
			w[0] = x[0];
			return w;
		}
		// 除非 n 是 2 的次方,否則無法執行 fft
		if (n % 2 != 0) {
			throw new RuntimeException("N is not a power of 2");
		}
		// 取出偶數索引的元素作為第一種組合
		final Complex[] even = new Complex[n / 2]; // case 1
		for (int i = 0; i < n / 2; i++) {
			even[i] = x[2 * i];
		}
		// 對自己遞迴呼叫,把 case 1 的結果賦予給 q
		final Complex[] q = fft(even); // compute fft of case 1
		// 取出奇數索引的元素作為第二種組合
		final Complex[] odd = new Complex[n / 2]; // case 2
		for (int i = 0; i < n / 2; i++) {
			odd[i] = x[2 * i + 1];
		}
		// 對自己遞迴呼叫,把 case 2 的結果賦予給 r
		final Complex[] r = fft(odd); // compute fft of case 2
		/* 以下開始結合所有組合 */
		// 混合運算函式
		w = new Complex[n];
		for (int k = 0; k < n / 2; k++) {
			final double kth = -2 * k * Math.PI / n;
			final Complex wk = new Complex(Math.cos(kth), Math.sin(kth));
			w[k] = q[k].add(wk.multiply(r[k]));
			w[k + n / 2] = q[k].subtract(wk.multiply(r[k]));
		}
		return w;
	}
}
