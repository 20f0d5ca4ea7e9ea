/*
 * Sends an HTTP POST in the background (or on the caller's thread) and either returns the response
 * body as text or, in validated mode, saves the body to the packet file and checks it against an
 * MD5 hash header. Each request method stores the context, URL, headers, form data or upload file
 * in fields and then starts doInBackground, which reads those fields and clears some of them.
 * doInBackground returns null on success and an error message otherwise. Static and instance
 * helpers read the packet file as JSON, move it to another path and look up headers from the last
 * response.
 */
package uk.co.sellevex.omnipostone;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields hold one request's setup and its outcome, so an instance carries state between a
 * request method, doInBackground and the later header or packet lookups.
 */
public class WebConnect extends PriorityAsyncTask<String, String, String> {
	private Context myContext;
	private String CurrentURL;
	private Header[] ResponseHeaders;
	private List<NameValuePair> Headers;
	/**
	 * Starts as an empty list so the size check in doInBackground works when no form data is
	 * given; it is replaced with a fresh empty list after being sent.
	 */
	private List<NameValuePair> FormData = new ArrayList<NameValuePair>(1);
	private File CurrentUploadFile;
	/**
	 * True means the server's "result" header decides success and the body goes to the packet
	 * file; the string-request methods set it false, and doInBackground sets it back to true
	 * before returning.
	 */
	private Boolean ValidateResponse = true;
	/**
	 * Set by doInBackground to the exception from its last run, or null when that run succeeded.
	 */
	private Exception LastError;

	@Override
	protected int getPriority() {
		return 5;
	}

	/**
	 * Called from the download loop on the background thread with a whole percentage; the default
	 * does nothing.
	 */
	protected void OnProgress(int Progress) { }

	/**
	 * Passes an empty parameter array because doInBackground takes everything from the fields.
	 */
	private void RunBackgroundTask() {
		this
				.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	public void UploadFile(Context setContext, String URL, File UploadFile) {
		myContext = setContext;
		CurrentURL = URL;
		CurrentUploadFile = UploadFile;
		RunBackgroundTask();
	}

	public void DownloadFile(Context setContext, String URL, String FileName) {

		myContext = setContext;
		CurrentURL = URL;
		RunBackgroundTask();

	}

	/**
	 * Runs doInBackground on the calling thread and returns the response body, or the exception
	 * message if the request failed, so both cases arrive as a string.
	 */
	public String RequestStringSync(Context setContext, String URL, List<NameValuePair> mFormData, List<NameValuePair> mHeaders) {
		Headers = mHeaders;
		FormData = mFormData;
		myContext = setContext;
		CurrentURL = URL;
		ValidateResponse = false;
		return this.doInBackground(new String[0]);
	}
	
	public void RequestString(Context setContext, String URL, List<NameValuePair> mFormData, List<NameValuePair> mHeaders) {
		Headers = mHeaders;
		FormData = mFormData;
		myContext = setContext;
		CurrentURL = URL;
		ValidateResponse = false;
		RunBackgroundTask();
	}
	
	public void DownloadRemoteString(Context setContext, String URL) {
		myContext = setContext;
		CurrentURL = URL;
		RunBackgroundTask();
	}

	public File GetPacketFilePath(Context myContext) {
		return new File(Paths.Packet(myContext));
	}
	
	public JSONObject GetPacketJSON() {
        return GetJSONFromFile(GetPacketFilePath(myContext));
	}
	
	/**
	 * Maps the whole file into memory and decodes it with the platform default charset; returns
	 * null if the file is missing, cannot be read or is not valid JSON.
	 */
	public static JSONObject GetJSONFromFile(File SourceFile) {
		if (!SourceFile.exists())
			return null;
		FileInputStream stream = null;
		String jsonStr = null;
		try {
			stream = new FileInputStream(SourceFile);
			FileChannel fc = stream.getChannel();
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0,
					fc.size());
			jsonStr = Charset.defaultCharset().decode(bb).toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}			
		}
		if (jsonStr == null)
			return null;
		try {
			return new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The packet is deleted only after the whole copy succeeds; any failure returns false and
	 * leaves the packet in place.
	 */
	public Boolean CopyPacketTo(String destinationFileName) {
		try (InputStream in = new FileInputStream(GetPacketFilePath(myContext));
		     OutputStream out = new FileOutputStream(destinationFileName)) {

		     // Transfer bytes from in to out
		     int read;
		     byte[] buffer = new byte[1024];
		     while ((read = in.read(buffer)) != -1) {
		       out.write(buffer, 0, read);
		     }
		     in.close();
		     out.flush();
		     out.close();
		     GetPacketFilePath(myContext).delete();
		     return true;
		} catch (FileNotFoundException fnfe1) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Case-insensitive match that returns the first header found; gives an empty string before any
	 * response arrives or when the header is absent.
	 */
	public String GetResponseHeader(String Name) {
		if (ResponseHeaders == null)
			return "";
		for (int i = 0; i < ResponseHeaders.length; i++) {
			if (ResponseHeaders[i].getName().equalsIgnoreCase(Name))
				return ResponseHeaders[i].getValue();
		}
		return "";
	}

	@Override
	protected String doInBackground(String... params) {

		// Only the connection timeout is set, at 30 seconds; no read timeout is set here.
		int timeoutConnection = 30000;
		int count;

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		InputStream input = null;
		OutputStream output = null;
		HttpResponse response;

		String Hash = "";
		File Path = null;
		Header result, exception;
		result = exception = null;
		HttpClient httpClient = null;

		Log.d("ParkIT", "Download Started");

		try {
			LastError = null;

			httpClient = new DefaultHttpClient(httpParameters);

			HttpPost httpPost = new HttpPost(CurrentURL);
			Log.d("ParkIT", CurrentURL);

			if (Headers != null && Headers.size() > 0) {
				for (int i = 0; i < Headers.size(); i++) {
					httpPost.setHeader(Headers.get(i).getName(), Headers.get(i)
							.getValue());
				}
				// Cleared after use so a later request on the same instance does not resend them.
				Headers = null;
			}
			// An upload file takes precedence over form data; if the file does not exist, the
			// request is sent with no body and no Hash header.
			if (CurrentUploadFile != null) {
				if (CurrentUploadFile.exists()) {
					httpPost.setHeader("Hash",
							MD5.calculateMD5(CurrentUploadFile));
					httpPost.setEntity(new FileEntity(CurrentUploadFile,
							"application/octet-stream"));
				}
			} else if (FormData.size() > 0) {
				UrlEncodedFormEntity Entity = new UrlEncodedFormEntity(FormData);
				httpPost.setEntity(Entity);
				FormData = new ArrayList<NameValuePair>(1);
			}

			Log.d("ParkIT", "Download executing..");
			response = httpClient.execute(httpPost);
			Log.d("ParkIT", "Download executed");

			ResponseHeaders = response.getAllHeaders();

			// In validated mode the server's status comes from the "result" header, not the HTTP
			// status code: "200" saves the body to the packet file, "1" turns the body text into
			// the error, and any other value uses the "exception" header or a generic message.
			if (ValidateResponse) {				
				if (response.getHeaders("result").length > 0)
					result = response.getHeaders("result")[0];
				if (response.getHeaders("exception").length > 0)
					exception = response.getHeaders("exception")[0];

				if (result != null) {
					if (response.getHeaders("Hash") != null) {
						if (response.getHeaders("Hash").length > 0) {
							// Kept for the MD5 check that runs after the streams have been closed.
							Hash = response.getHeaders("Hash")[0].getValue();
						}
					}
					if (result.getValue().equalsIgnoreCase("200")) {

						// download the file
						input = new BufferedInputStream(response.getEntity().getContent());
						long fileLength = response.getEntity().getContentLength();

						Path = GetPacketFilePath(myContext);
						
						output = new FileOutputStream(Path);

						byte data[] = new byte[1024];

						long total = 0;

						while ((count = input.read(data)) != -1) {
							total += count;

							// Percent of the reported content length, e.g. 512 of 2048 bytes gives
							// 25; a body of unknown length (-1) reports none.
							if (fileLength > 0) {
								Log.d("ParkIT", "Downloading "
										+ ((int) (total * 100 / fileLength))
										+ "%");
								OnProgress((int) (total * 100 / fileLength));
							}
							output.write(data, 0, count);
						}
					} else if (result.getValue().equalsIgnoreCase("1")) {
						HttpEntity entity = response.getEntity();
						String responseString;
						responseString = EntityUtils.toString(entity,
								"UTF-8");
						throw new Exception(responseString);
					} else {
						String msg;

						if (exception != null)
							msg = exception.getValue();
						else
							msg = "Server Error! ["  + result.getValue() + "]";
						throw new Exception(msg);
					}

				} else {
					// A response with no "result" header is treated as a failure.
					throw new Exception("Server Responded Incorrectly");
				}
			} else {
				HttpEntity entity = response.getEntity();
				String responseString;
				responseString = EntityUtils.toString(entity, "UTF-8");
				// Reset here because this return skips the reset that follows the finally block.
				ValidateResponse = true;
				return responseString;
			}

		} catch (Exception e) {
			Log.d("ParkIT", "Download Exception: " + e.getLocalizedMessage());
			// The message of this exception becomes the task's return value.
			LastError = e;

		} finally {

			// The output is flushed and closed here so the packet file is complete before its MD5
			// is computed below.
			if (output != null) {
				try {
					output.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		ValidateResponse = true;
		// Now check the MD5 Hash of a download that succeeded
		if (LastError == null && Hash.length() > 0) {
			if (Path == null)
				Path = GetPacketFilePath(myContext);
			String ActualMD5 = MD5.calculateMD5(Path);
			if (!Hash.equalsIgnoreCase(ActualMD5)) {
				return "The download was corrupt during transfer. Please try again.";
			}
		}

		Log.d("ParkIT", "Download Completed");
		
		// Null tells the caller the request succeeded.
		if (LastError == null)
			return null;
		else
			return LastError.getMessage();
	}

}
