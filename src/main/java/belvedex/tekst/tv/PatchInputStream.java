package belvedex.tekst.tv;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Repeats skip because one call may skip fewer bytes than asked. The result is below n at stream
 * end.
 */
public class PatchInputStream extends FilterInputStream {

	public PatchInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long total = 0;
		long cur = 0;

		// keep skipping until n bytes are skipped or the stream skips nothing
		while ((total<n) && ((cur = in.skip(n-total)) != 0)) {
			total += cur;
		}

		return total;
	}
}
