/*
 * Immutable complex number with double parts. add, subtract and multiply each build a new instance
 * and leave both operands unchanged, and toString drops a zero part.
 */
package app.dsp;

public final class Complex {
	private final double real;
	private final double imaginary;

	/**
	 * @param re
	 *            實數部分
	 * @param im
	 *            虛數部分
	 */
	public Complex(final double re, final double im) {
		real = re;
		imaginary = im;
	}

	/**
	 * 將該複數表示為字串
	 */
	@Override
	public final String toString() {
		// The imaginary part is tested first, so (0,0) prints "0.0", (4,0) prints "4.0", (0,5)
		// prints "5.0i" and (3,-2) prints "3.0 - 2.0i".
		return (this.imaginary == 0.0) ? real + "" : (this.real == 0.0) ? imaginary + "i" : (this.imaginary < 0.0) ? real
				+ " - " + (-this.imaginary) + "i" : real + " + " + imaginary + "i";
	}

	/**
	 * 將該複數與另一個複數相加,傳回新指針
	 * 
	 * @param b
	 *            另一個複數
	 */
	public final Complex add(final Complex b) {
		final double re = real + b.real;
		final double im = imaginary + b.imaginary;
		return new Complex(re, im);
	}

	/**
	 * 將該複數與另一個複數相減,傳回新指針
	 * 
	 * @param b
	 *            另一個複數
	 */
	public final Complex subtract(final Complex b) {
		final double re = real - b.real;
		final double im = imaginary - b.imaginary;
		return new Complex(re, im);
	}

	/**
	 * 將該複數與另一個複數相乘,傳回新指針
	 * 
	 * @param b
	 *            另一個複數
	 */
	public final Complex multiply(final Complex b) {
		// (a+bi)(c+di) = (ac-bd) + (ad+bc)i; for example (1+2i)(3+4i) gives 3-8 = -5 and 4+6 = 10,
		// so the result is -5+10i.
		final double re = real * b.real - imaginary * b.imaginary;
		final double im = real * b.imaginary + imaginary * b.real;
		return new Complex(re, im);
	}

	/**
	 * 取得該複數的實數部分
	 */
	public final double getReal() {
		return this.real;
	}

	/**
	 * 取得該複數的虛數部分
	 */
	public final double getImaginary() {
		return this.imaginary;
	}
}
