/*
 * Reads and writes UTF-8 text and raw bytes in the app's private internal storage, keyed by file
 * name. Writers open files in MODE_PRIVATE, which replaces earlier contents. They close their
 * streams in finally and pass open or write failures on to the caller, while loadString swallows
 * them.
 */
package jp.torrario.utility;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class FileManager {
	public static void saveString(String text, String fileName, Context context)  throws IOException {
		OutputStream out = null;
		OutputStreamWriter osw = null;
		
		try {
			try {
				out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				osw = new OutputStreamWriter(out, "UTF-8");
				osw.append(text);
				osw.flush();
			} finally {
				try {
					// Closing the writer flushes it and closes the underlying stream, so the
					// second close does nothing more; errors while closing are ignored.
					if (osw != null) { osw.close(); }
					if (out != null) { out.close(); }
				} catch (IOException e) { }
			}
		} catch (IOException e) {
			throw e;
		}
	}
	
	public static void saveInputStream(InputStream inputStream, String fileName, Context context) throws IOException {
		OutputStream outputStream = null;
		
		try {
			try {
				outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				
				byte[] buffer = new byte[4096];
				int length = -1;
				
				// Copies in 4096-byte chunks until read returns -1; the input stream is left open
				// for the caller to close.
				while((length = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, length);
		        }
				
				outputStream.flush();
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) { }
				}
			}
		} catch (IOException e) {
			throw e;
		}		
	}
	
	public static void saveResource(int resourceId, String fileName, Context c) throws IOException {
		InputStream input = null;
		
		try {
			Resources resources = c.getResources();
			// The raw resource is copied byte for byte into the named file and is closed here even
			// when the copy throws.
			input = resources.openRawResource(resourceId);
			saveInputStream(input, fileName, c);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) { }
			}
		}
	}
	
	public static String loadString(String fileName, Context context) {
		StringBuilder src = new StringBuilder();
		InputStream in = null;
		InputStreamReader isr = null;
		
		// A missing file raises FileNotFoundException, which is an IOException, so the result is
		// then an empty string rather than an error.
		try {
			in = context.openFileInput(fileName);
			isr = new InputStreamReader(in, "UTF-8");
			char[] inputBuffer = new char[4096];
			for (;;) {
				final int charsRead = isr.read(inputBuffer);
				if (charsRead == -1) {
					break;
				}
				src.append(inputBuffer, 0, charsRead);
			}
		} catch (IOException e) {
			// On a read error, whatever was read so far is returned
		} finally {
			try {
				if (isr != null) { isr.close(); }
				if (in != null) { in.close(); }
			} catch (IOException e) { }
		}
		
		return src.toString();
	}
	
	public static void delete(String fileName, Context context) throws IOException {
		// The boolean from deleteFile is discarded, so deleting a missing file is silent.
		context.deleteFile(fileName);
	}
	
	public static void clear(String fileName, Context context) throws IOException {
		OutputStream outputStream = null;
		
		try {
			try {
				outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				// Writing zero bytes after a MODE_PRIVATE open leaves an existing file empty, or
				// creates an empty one.
				outputStream.write(new byte[]{});
				outputStream.flush();
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) { }
				}
			}
		} catch (IOException e) {
			throw e;
		}
	}
}
