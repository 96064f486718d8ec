package android.media;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class AmrWriter {
	// 累積等待送去編碼的 byte[]
	private byte[] buffer = null;
	// buffer 已經存多少 byte
	private int buffered = 0;
	
	public
	AmrWriter (int pcmPkMultiplier){  // 緩衝區大小為 320 bytes 的倍數
		buffer = new byte[320*pcmPkMultiplier];		
	}
	
	/** 編碼 pcmToAmr 並且寫入到 daf

	 * @param pcmToAmr
	 * @param daf
	 * @throws IOException
	 */
	public final void write(final byte[] pcmToAmr, final FileOutputStream daf)
			throws IOException {
		// 本次要複製進緩衝區的長度
		int leftCount = pcmToAmr.length;
		// 若放不進緩衝區則剩下來暫時用不到的陣列放這裡
		byte[] leftToBuf = null;
		// 若本次緩衝區與 pcm 合併起來會超長
		if (pcmToAmr.length + buffered > buffer.length) {
			// 需要複製的大小則為緩衝區還沒插入的大小
			leftCount = buffer.length - buffered;
			// 然後把剩下來的 pcm 資料填給 leftToBuf
			leftToBuf = new byte[(pcmToAmr.length + buffered)
					- buffer.length];
			System.arraycopy(pcmToAmr, leftCount, leftToBuf, 0, leftToBuf.length);
		}
		// 把需要插入緩衝區的資料複製進緩衝區

		System.arraycopy(pcmToAmr, 0, buffer, buffered, leftCount);
		// buffered 正好代表下一次插入緩衝區的位置
		buffered += leftCount;
		// 若此時緩衝區已滿,代表可以直接拿去編碼了
		if (buffered >= buffer.length) {
			// 編碼 amr 音訊
			encode(buffer, daf);
			// 歸零已插入緩衝區的位置
			buffered = 0;
		}
		// 若此時本次 pcm 還有剩餘 byte[] 尚未放入緩衝區則放入緩衝區
		if (leftToBuf != null) {
			write(leftToBuf, daf);
		}
	}

	/** 刷新所有還沒被編碼器編碼轉換的 pcm 音訊

	 * @param daf
	 *            寫至此檔案
	 * @throws IOException
	 */
	public final void flush(FileOutputStream daf) throws IOException {
		if (buffered > 0) {
			byte[] buf = new byte[buffered];
			System.arraycopy(buffer, 0, buf, 0, buffered);
			encode(buf, daf);
		}
	}

	/** 編碼 amr 並寫入檔案

	 * @param pcm
	 *            pcm byte[]
	 * @param daf
	 *            FileOutputStream
	 * @throws IOException
	 */
	private final static void encode(byte[] pcm, FileOutputStream daf)
			throws IOException {
		// 把pcm byte 陣列存到 buffer 這個記憶體內
		ByteArrayInputStream bain = new ByteArrayInputStream(pcm);
		// 交給 amrInputStream 橋接進行編碼
		AmrInputStream ains = new AmrInputStream(bain);
		// 每次存入的量
		int totalBufLen = 1024 * 64;
		// 編碼後的 byte[]
		byte[] buf = new byte[totalBufLen];
		int readCount = -1;
		try {
			// 讀到沒有資料為止
			while ((readCount = ains.read(buf)) >= 0) {
				// 將經轉換過的 AMR 音訊寫入到檔案
				daf.write(buf, 0, readCount);
			}
		} finally {
			// 由於橋接後的 AmrInputStream 需要自行關閉結束
			ains.close();
		}
	}

}
