package custom.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one JPEG image to a server script with a multipart/form-data POST. Callers run it off
 * the main thread.
 */
public class HttpFileUploader {
	
	private static final String BOUNDARY = "==================================";
	
	private final String url;
	private final String params;
	private final String fileName;
	
	/**
	 * params is an optional query string ("a=1&b=2") appended to url. fileName is the name given
	 * to the uploaded file; when empty, the name passed to doStart is used, plus ".jpg".
	 */
	public HttpFileUploader(String url, String params, String fileName) {
		this.url = url;
		this.params = params;
		this.fileName = fileName;
	}
	
	/**
	 * Posts a "name" text part holding name, then the stream as the "uploadedfile" part, and
	 * reads the answer. Throws when the server answers with an error status.
	 */
	public void doStart(InputStream stream, String name) throws IOException {
		String target = params == null || params.length() == 0 ? url : url + "?" + params;
		String file = fileName == null || fileName.length() == 0 ? name + ".jpg" : fileName;
		
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		
		byte[] buffer = new byte[8192];
		int read;
		try {
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			try {
				out.writeBytes(HttpUtil.getRequestParameter(BOUNDARY, "name", name));
				out.writeBytes("--" + BOUNDARY + "\r\n");
				out.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + file + "\"\r\n");
				out.writeBytes("Content-Type: image/jpeg\r\n");
				out.writeBytes("\r\n");
				while ((read = stream.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.writeBytes("\r\n");
				out.writeBytes("--" + BOUNDARY + "--\r\n");
				out.flush();
			} finally {
				out.close();
			}
			
			int code = conn.getResponseCode();
			if (code >= 400) {
				conn.disconnect();
				throw new IOException("upload to " + target + " answered " + code);
			}
			// the answer is read to the end so that the request completes
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			try {
				while ((read = in.read(buffer)) != -1) {
					answer.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			Debugger.print("upload answer: " + answer.toString());
		} finally {
			conn.disconnect();
			stream.close();
		}
	}
	
}
