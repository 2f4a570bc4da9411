/*
 * Captures a snapshot of the device log into a private app file and can upload it with an HTTP
 * PUT. The constructor names the file from the current time, then runs the logcat command
 * synchronously and writes its output to internal storage. upload() starts a background task that
 * reads that file back into a string and sends it as a plain-text body. The file and its fields
 * must still be set when that task runs, so free(), which deletes the file and clears them,
 * belongs after the upload completes. The static getLogs() returns the same kind of capture as
 * text without any file.
 */
package com.zalrerio.neopard;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class Debug {

	public static final String TAG = "Neopard-Debug";
	
	/**
	 * The -t 5000 option keeps only the most recent 5000 lines, and -v time prefixes each line
	 * with a timestamp.
	 */
	public static final String  LOGCAT_COMMAND = "logcat -v time -t 5000 -d"; // dump the log and then exit (don't block)
	public static final String LOGCAT_SERVER = "https://bugs.example/report-bugs/";
	
	File logcatFile;
	Context context;
	String filename;
	String filepath; 
	/**
	 * Set only after the snapshot has been written; free() resets it.
	 */
	boolean pendingLogcat = false; 
	
	/**
	 * The order matters here: setFileName must run first because both the File and getLogcat read
	 * filename. The constructor blocks on process I/O in the calling thread.
	 */
	public Debug(Context context){
		this.context = context;
		setFileName();
		logcatFile = new File(context.getFilesDir().getAbsolutePath(), filename);
		getLogcat();
	}
	
	/*
	 * Create a different filename for every logcat file
	 * File name format  
	 *    year-month-day-hour-minute-second.txt
	 */
	private String setFileName(){
		// The fields are not zero-padded, so a time of 9:05:03 yields the segment 9-5-3. Two
		// instances created in the same second get the same name, and the later write replaces the
		// earlier file.
		Calendar calendar = Calendar.getInstance();
		String sHour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
		String sMinutes = Integer.toString(calendar.get(Calendar.MINUTE));
		String sSeconds = Integer.toString(calendar.get(Calendar.SECOND));
		String sDay = Integer.toString(calendar.get(Calendar.DATE));
		// Calendar.MONTH counts from zero, so adding one gives 1 to 12.
		String sMonth = Integer.toString(calendar.get(Calendar.MONTH) + 1);
		String sYear = Integer.toString(calendar.get(Calendar.YEAR));
		
		filename = sYear+"-"+sMonth+"-"+sDay+"-"+sHour+"-"+sMinutes+"-"+sSeconds+".txt";
		
		return filename; 
	}
	
	public String getFileName(){
		return filename;
	}
	
	/**
	 * Builds the same path that logcatFile points to, using the context passed in.
	 */
	public String getAbsoluteFilePath(Context context){
		return context.getFilesDir().getAbsolutePath() + "/" + this.getFileName();
	}
	
	public String fileToString(Context context, String fileName) {
	    StringBuffer data = new StringBuffer("");
	    try {
	        // openFileInput resolves the name inside the app's files directory, which is where
	        // getLogcat writes.
	        FileInputStream fIn = context.openFileInput(fileName);
	        InputStreamReader isr = new InputStreamReader ( fIn ) ;
	        BufferedReader buffreader = new BufferedReader ( isr ) ;

	        // readLine strips line endings, so each line gets one back. On IOException, whatever
	        // was read so far is returned, possibly empty.
	        String readString = buffreader.readLine ( ) ;
	        while ( readString != null ) {
	        	data.append(readString).append('\n');
	        	readString = buffreader.readLine ( ) ;
	        }

	        isr.close ( ) ;
	    } catch ( IOException e ) {
	        e.printStackTrace ( );
	    }
	    return data.toString();
	}
	
	public File getLogFile(){
		return logcatFile;
	}
	
	private void getLogcat(){
		String eol = System.getProperty("line.separator");

		try {
		    // The loop ends at end of stream, which comes because -d makes logcat exit after
		    // dumping.
		    Process process = Runtime.getRuntime().exec(LOGCAT_COMMAND);
		    BufferedReader bufferedReader = new BufferedReader(
		            new InputStreamReader(process.getInputStream()));

		    StringBuilder log=new StringBuilder();
		    String line;
		    while ((line = bufferedReader.readLine()) != null) {
		        log.append(line + eol);
		    }
		    bufferedReader.close();
		    process.destroy();

		    // Write to  the internal storage
		    FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
		    outputStream.write(log.toString().getBytes());
		    outputStream.close();
		    
		    // Not reached if any step above throws, so the file may then be missing or partial.
		    pendingLogcat = true;
			
		} catch (IOException e) {
			Log.e(TAG, "IO exception while reading logcat content");
			e.printStackTrace();
		}
		
	}
	
	/*
	 * Returns the current logcat output without storing it in a file
	 */
	public static String getLogs(){
		// Same capture as getLogcat, but the text is returned instead. On IOException the lines
		// read so far come back, possibly an empty string.
		String eol = System.getProperty("line.separator");
		StringBuilder log=new StringBuilder();

		try {
		    Process process = Runtime.getRuntime().exec(LOGCAT_COMMAND);
		    BufferedReader bufferedReader = new BufferedReader(
		            new InputStreamReader(process.getInputStream()));

		    String line;
		    while ((line = bufferedReader.readLine()) != null) {
		        log.append(line + eol);
		    }
		    bufferedReader.close();
		    process.destroy();
		    
		} catch (IOException e) {
			Log.e(TAG, "IO exception while reading logcat content");
			e.printStackTrace();
		}
		
		return log.toString();
		
	}
	
	/**
	 * Does network I/O, so it is called only from the background task.
	 */
	private void sendLogcat(){
		
		URL url;

		try {
			url = new URL(LOGCAT_SERVER); 

			HttpPut httpPut = new HttpPut(url.toString());

			try {
				// openFileInput only accepts a plain file name, not a path
				String content = fileToString(context, logcatFile.getName());

				StringEntity stringEntity = new StringEntity(content);
				stringEntity.setContentType("text/plain;charset=UTF-8");
				stringEntity.setContentEncoding(new BasicHeader("Content-Type", "text/plain;charset=UTF-8"));
				
				httpPut.setEntity(stringEntity);

				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					HttpResponse response = httpClient.execute(httpPut);
					HttpEntity responseEntity = response.getEntity();
					// The status is logged only when the response carries a body; failures are
					// printed and never reach the caller.
					if(responseEntity != null){
						int iStatusCode = response.getStatusLine().getStatusCode();
						String sReasonPhrase = response.getStatusLine().getReasonPhrase();

						Log.d(TAG, "sendLogcat status code  (" + iStatusCode + "): " + sReasonPhrase );
					}


				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Unable to create StringEntity");
				e.printStackTrace();
			}
		} catch (MalformedURLException e1) {
			Log.e(TAG, "Unable to create URL");
			e1.printStackTrace();
		}

	}
	
	/**
	 * Returns at once; the upload finishes later on a background thread and reports nothing back.
	 */
	public void upload(){
		UploadLogs upload = new UploadLogs();
		upload.execute();
	}
	
	public void free(){
		// A second call finds logcatFile null and does nothing. After this runs, getLogFile and
		// getFileName return null.
		if(logcatFile != null){
			boolean result = false;
			File f = logcatFile;
			try{
				result = f.delete();
			}catch(Exception e){
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
			if(! result){
				Log.e (TAG, "Unable to delete the log file");
			}
			filename = null;
			filepath = null;
			logcatFile = null;
			pendingLogcat = false;
		}
		
		return;
	}
	
	/**
	 * Inner class so that it can call the outer instance's sendLogcat.
	 */
	private class UploadLogs extends AsyncTask<Void, Void, Void>{
		protected Void doInBackground(Void... argv){
			sendLogcat();
			
			return null;
		}
	}

}
