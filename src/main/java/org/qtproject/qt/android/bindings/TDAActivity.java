/*
 * A Qt activity that turns content sent to the app (launch, view and share intents, or a file
 * picked through the system chooser) into a local file path for the linked TDA, and asks for the
 * recording and notification permissions. It keeps itself, the application context, the window and
 * the linked TDA in static fields. Every received intent goes through catchIntent, which records
 * the URI, MIME type and wav flag in static fields. parseUriRecievedIntent then resolves them: it
 * returns a readable path directly, writes shared text to a file, or has CopyStream copy the
 * content on a worker thread, and the resulting path reaches TDA.onReceiveIntentInfo. The volume
 * keys change the stream chosen by TDA.volume_selector, and configuration changes pass night mode
 * on to the linked TDA.
 */
package org.qtproject.qt.android.bindings;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TDAActivity extends QtActivity
{
   	/**
   	 * Obtained in onCreate; onKeyDown uses it for the volume keys.
   	 */
   	private AudioManager audio;					// für Lautstärke
	/**
	 * The constructor sets this only while it is null, so the first instance created keeps it;
	 * CopyStream uses it as the dialog owner and for its content resolver.
	 */
	public static TDAActivity  mainActivity;
	public static Context  currentContext;		
	public static Window wnd ;
	public static TDA currentTDA;
	/**
	 * Request code passed to startActivityForResult and checked in onActivityResult to recognise
	 * the chooser's answer.
	 */
	static final int PICK_A_FILE = 0xf17e;
	private static final int REQUEST_PERMISSIONS = 13;
	/**
	 * The pending received content; catchIntent sets it and parseUriRecievedIntent clears it, so a
	 * non-null value means a URI has not been resolved yet.
	 */
	public static  Uri recieved_uri;
	public static  String recieved_type;
	public static  boolean recieved_is_wav;
	/**
	 * catchIntent sets this to false when a URI arrives; the luci and text branches and the copy
	 * thread set it back to true.
	 */
	public static  boolean catchIntentDone = true;
	public static  String temp_file_path;
	/**
	 * When this is non-empty, wav content is written here; all other written content goes to
	 * temp_file_path.
	 */
	public static  String audio_files_path;
	/**
	 * Counter for generated file names, incremented after each use, so the first shared text
	 * becomes textfile-1.txt and the next textfile-2.txt.
	 */
	static int fileseed =1;
	static ProgressDialog myProgressDialog;

	/**
	 * The values add up: with both permissions missing, 1 + 32 + 0x8000 gives 32801.
	 */
	public int wait_for_permissions = 0; // +1 while RECORD_AUDIO is pending
										 // +32 while POST_NOTIFICATIONS is pending
										 // +0x8000 while the permission request is running
	
    private int m_displayDensity = -1;


	public TDAActivity()
	{
      if (mainActivity ==null) { mainActivity =this;}		
	}


	public void linkTDA(TDA tda)
	{
		currentTDA= tda;
		Configuration config = getResources().getConfiguration();
		tda.setNightMode(config);
	}

	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("TDAActivity", "onCreate");
		super.onCreate(savedInstanceState);
		// Must be stored before TestAndAskPermissions, which calls checkSelfPermission on
		// currentContext.
		currentContext = getApplicationContext ();
		audio = (AudioManager) currentContext.getSystemService(Context.AUDIO_SERVICE);
		TDAActivity.wnd = this.getWindow();
		// reset to an empty VM policy, so file URIs may be passed on
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		TestAndAskPermissions();
		// Handles the launch intent; if no TDA has been linked yet, the URI stays pending in the
		// static fields.
		catchIntent(getIntent());
		Log.i("TDAActivity", "After loadApplication");
	}

	@Override
	protected void onDestroy() { Log.i("TDAActivity", "onDestroy");	super.onDestroy();	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("TDAActivity","onKeyDown = "+keyCode);
        boolean result = false;
		// FLAG_SHOW_UI makes the system show its volume panel while the level changes.
		final int USER_KEY_FLAGS = AudioManager.FLAG_SHOW_UI;
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_VOLUME_UP:
			audio.adjustStreamVolume(TDA.volume_selector, AudioManager.ADJUST_RAISE, USER_KEY_FLAGS );
            // Returning true consumes the key, so the default volume handling does not run as
            // well.
            result = true;
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
			audio.adjustStreamVolume(TDA.volume_selector, AudioManager.ADJUST_LOWER, USER_KEY_FLAGS);
            result = true;
            break;
        case KeyEvent.KEYCODE_HEADSETHOOK:
			// headset button is handled like the space key
			return super.onKeyDown(KeyEvent.KEYCODE_SPACE , event);
        default:
            result = super.onKeyDown(keyCode , event);
            break;
        }

        return  result;
    }
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		if (currentTDA != null)currentTDA.setNightMode(newConfig);
	}
	
	/**
	 * Returns true only when a permission request was started. The five-slot array never holds
	 * more than two entries here.
	 */
	public boolean TestAndAskPermissions()
	{
		int res;
		int requests=0; // index of permissions to ask for
		String [] permissions =  new String[5];

		res = currentContext.checkSelfPermission (Manifest.permission.RECORD_AUDIO);
		if (res != PackageManager.PERMISSION_GRANTED) {
			Log.i("TDA", "AskPermission"+ Manifest.permission.RECORD_AUDIO);
			permissions[requests++] = Manifest.permission.RECORD_AUDIO;
			wait_for_permissions +=1;
		}
	
		// POST_NOTIFICATIONS exists from Android 13 on
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2){
			res = currentContext.checkSelfPermission (Manifest.permission.POST_NOTIFICATIONS);
			if (res != PackageManager.PERMISSION_GRANTED) {
				Log.i("TDA", "AskPermission"+ Manifest.permission.POST_NOTIFICATIONS);
				permissions[requests++] = Manifest.permission.POST_NOTIFICATIONS;
				wait_for_permissions +=32;
			}
		}

		Log.i("TDA", "wait_for_permissions "+ wait_for_permissions);
		if( requests > 0 ) // Ok let's ask!
		{
			// The array is trimmed to the filled entries, because requestPermissions must not get
			// the empty slots.
			String[] perms =  new String[requests];
			System.arraycopy(permissions, 0, perms, 0, perms.length);
			requestPermissions( perms, REQUEST_PERMISSIONS ) ;
			wait_for_permissions +=0x8000; // request running
			return true;
		}

		return false;
	}
	
    @Override
	public void onRequestPermissionsResult(int requestCode,
			            String[] permissions, int[] grantResults)
    {
			Log.i("TDA", "onRequestPermissionsResult "+grantResults.length);
			// An empty result returns early and leaves the 0x8000 bit set.
			if(grantResults.length<1) return;
			
			switch (requestCode) 
			{
				case REQUEST_PERMISSIONS:
				{
					for( int i=0; i<grantResults.length; i++)
					{
						if( grantResults[i] == PackageManager.PERMISSION_GRANTED){
							Log.i("TDA", "Granted "+ permissions[i]);
							// A granted RECORD_AUDIO removes 1. POST_NOTIFICATIONS removes 32
							// whether it was granted or denied. Example: both were asked,
							// recording denied and notifications granted gives 32801 - 32 = 32769,
							// and clearing 0x8000 leaves 1.
							if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {wait_for_permissions -= 1;}
						}
						else{
							Log.i("TDA", "Denied " +  permissions[i]);
						}
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2)
							if (permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS)) wait_for_permissions -= 32;
					}
					wait_for_permissions &= ~(0x8000); //request not running
					Log.i("TDA", "wait_for_permissions "+ wait_for_permissions);
				}
				break;
			}
			
	}

	public void requestFile(String type)	{
		Log.i("TDAActivity",  String.format("requestCode %1$d ",PICK_A_FILE));
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(Intent.createChooser(intent, "Datei"), PICK_A_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i("TDAActivity","onActivityResult");
        // Only a successful pick that carries data is handled here; cancelled picks and other
        // request codes go to the superclass.
        if (resultCode == RESULT_OK && requestCode == PICK_A_FILE && intent != null) {
            catchIntent(intent);
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
        
	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.i("TDAActivity","onNewIntent");
		// A URI that is still pending counts as handled, so the superclass does not see the
		// intent.
		if (catchIntent(intent)) return;
		super.onNewIntent(intent);
	}
	
	/**
	 * Returns true while a received URI is still unresolved, for example when no TDA is linked
	 * yet.
	 */
	boolean catchIntent(Intent intent){
		String action = intent.getAction();
		String type = intent.getType();
		recieved_uri = null;
		recieved_is_wav = false;
		// An intent without an action is treated like ACTION_VIEW.
		if (action == null || Intent.ACTION_VIEW.equals(action))
		{
			Uri data = intent.getData();
			if (data !=null) {
				recieved_uri = data;
				// The type comes from the content resolver and may be null, in which case the wav
				// flag stays false.
				recieved_type = getContentResolver().getType(data);
				Log.i("TDAActivity requestFile responce", recieved_uri.toString());
				if (recieved_type != null) {
					Log.i("TDAActivity type:", recieved_type);
					// Any type containing "wav", such as "audio/wav" or "audio/x-wav", marks the
					// content as wav.
					if (recieved_type.contains("wav")) recieved_is_wav = true;
				}
			}
		}
		else if (Intent.ACTION_SEND.equals(action) && type != null)
		{
			Uri soundUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (soundUri !=null)
			{
				recieved_uri = soundUri;
				recieved_type = type;
			}
			else if ("text/plain".equals(type))
			{
				// Shared text is packed into a data URI, so "hello" becomes
				// "data:text/plain,hello"; parseUriRecievedIntent later removes that prefix again.
				String uristring ="data:text/plain,"+intent.getStringExtra(Intent.EXTRA_TEXT);
				recieved_uri = Uri.parse(uristring);
				recieved_type = "text/txt";
			}
			Log.i("TDAActivity send responce", String.valueOf(recieved_uri));
			Log.i("TDAActivity type:",  String.valueOf(recieved_type));
			
			// wird als wav behandelt?
			if (recieved_type != null) {
				if (recieved_type.contains("wav")) recieved_is_wav = true;
			}
		}
		else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null)
		{	// not handled
		}
		else {Log.i("TDAActivity", "Unknown Activity:");if(action!=null)Log.i("TDAActivity",  action);}
		
		if (recieved_uri !=null)
		{
			// The URI counts as not done until one of the resolution paths has finished.
			catchIntentDone = false;
			if (TDAActivity.currentTDA != null)
			{
				// A null or empty name means nothing can be reported yet; a copy reports its own
				// path later from CopyStream.
				String soundFileName = parseUriRecievedIntent();
				if (soundFileName !=null && !soundFileName.isEmpty()) 
				{
					TDA.onReceiveIntentInfo(soundFileName);
				}
			}
		}
		// parseUriRecievedIntent clears recieved_uri, so this is only true while the uri is still pending
		return recieved_uri != null;
    }

	
	// Handles received content: takes the original path if the file is readable,
	// otherwise copies the content into the cache or the audio directory
	public String parseUriRecievedIntent()
	{
		    // The result is the readable path, a written text file, or the luci URI; it stays ""
		    // when a copy was started and is null when the content cannot be resolved.
		    String destpath="";
            String uristring = "";
            String result = "";
			Log.i("TDAActivity", "parseUriRecievedIntent "+ recieved_uri.toString());
            // URIs whose text starts with "luci" are passed on unchanged, without any file access.
            if (recieved_uri.toString().startsWith("luci")) {Log.i("TDAActivity uri", "lucixxx://...");
				uristring = recieved_uri.toString();
				recieved_uri = null;
				recieved_type = null;
				recieved_is_wav = false;
				catchIntentDone = true;
				return uristring;
			}
            else if (recieved_uri.toString().contains("data:text/plain,")) {
                Log.i("TDAActivity uri", "data:text/plain");
                // replace removes every occurrence of the prefix, not only the leading one.
                String txtstring = recieved_uri.toString().replace("data:text/plain,", "");
                
                String filename=String.format("textfile-%1$d.txt",fileseed++);
                uristring = temp_file_path+File.separator+filename;
                try{
					File f = new File(uristring);
					f.setWritable(true,false); // für andere programme
					// getBytes uses the platform default charset.
					try (OutputStream outstream = new FileOutputStream (f)) { outstream.write(txtstring.getBytes()); }
				} catch(IOException err){Log.e("TDAActivity", "parseUriRecievedIntent error",err);return null;}
				finally {
					// Runs on success and on failure, so a failed write does not leave the URI
					// pending.
					recieved_uri = null;
					recieved_type = null;
					recieved_is_wav = false;
					catchIntentDone = true;
				}
				return uristring;
            }
            else {
                		// getPath can be null, for example for opaque URIs; such content is
                		// dropped.
                		String path = recieved_uri.getPath();
						if (path== null){
							Log.i("TDAActivity uri", "Invalid Uri Path");
							recieved_uri = null;
							recieved_type = null;
							recieved_is_wav = false;
							catchIntentDone = true;
							return null;
						}
                    	File sourceFile = new File (path);
	                   	// try to resolve the real file path of content uris
                    	if(!sourceFile.canRead() && recieved_uri.toString().contains("content:"))
						{
							String filePath=""; 
							Log.i("TDAActivity", "try to get filepath out of uri");
                			try{
								String [] proj={MediaStore.Images.Media.DATA};
						       Cursor returnCursor = getContentResolver().query(recieved_uri, proj, null, null, null);
								// If the cursor is null or the column is missing, the exception is
								// caught and sourceFile stays unchanged.
								int column_index = returnCursor.getColumnIndex(MediaStore.Images.Media.DATA); 
								returnCursor.moveToFirst();		
								filePath = returnCursor.getString(column_index); 
								returnCursor.close();
								if(filePath !=null &&!filePath.isEmpty())
								{
									Log.i("TDAActivity retrieved filepath", filePath);
									sourceFile = new File(filePath);
									path = filePath;
								}
			                }
			                catch (Exception e )   {Log.e("TDAActivity", "returnCursor.getString error",e);}
						}

            if(sourceFile.canRead())
            {
                Log.i("TDAActivity uri", "plain readable file");
                // Readable wav content is copied into the audio directory under its own name;
                // result stays "", and the copy thread reports the path.
                if(recieved_is_wav && audio_files_path!=null && !audio_files_path.isEmpty()) {
                	// Copy in den Audio Reader Ordner...
	                Log.i("TDAActivity uri", "copy to audio recordings directory");
					// The readable file is wrapped as a file URI so that CopyStream can open it
					// through the content resolver.
					recieved_uri = Uri.fromFile(sourceFile);
					Log.i("TDAActivity audio source", recieved_uri.toString());
                    destpath  =audio_files_path+File.separator+sourceFile.getName();
					Log.i("TDAActivity destpath", destpath);
                    CopyStream(destpath,recieved_uri);
                }
                else
                {
                    // Any other readable file is used in place, without copying.
                    result = path;
                }
            }
            else if (recieved_uri.toString().contains("content:")) {
                String filename = "";
                Log.i("TDAActivity uri", "content:");
                try{
                    Cursor returnCursor =  getContentResolver().query(recieved_uri, null, null, null, null);
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    returnCursor.moveToFirst();
                    // fileNameOnly strips any directory parts from the display name before it
                    // becomes part of the destination path.
                    filename = fileNameOnly(returnCursor.getString(nameIndex));
                    returnCursor.close();
                }
                catch (Exception e )   {Log.e("TDAActivity", "returnCursor.getString error",e);}
				Log.i("TDAActivity filename", filename);
                if (filename !=null && !filename.isEmpty())
                {
					// A name without an extension gets the last part of the MIME type:
					// "audio/x-wav" becomes "audio-x-wav", splits into audio, x and wav, and
					// yields "name.wav".
					if (!filename.contains(".")  && recieved_type != null && !recieved_type.contains("*"))
					{
						String mimeKey=recieved_type.replace("/","-");
						String[] mimeParts = mimeKey.split("-");
						String exttype = mimeParts.length > 0 ? mimeParts[mimeParts.length-1] : mimeKey;
						filename=String.format("%1$s.%2$s",filename,exttype);
					}
				}
                else{
	                    String exttype = recieved_type == null ? "" : recieved_type.contains("*")? recieved_type.split("/")[0]: recieved_type.replace("/",".").replace("-",".");
                        filename=String.format("content-file-%1$d-%2$s",fileseed++, exttype);
                }
                destpath = recieved_is_wav && audio_files_path!=null &&!audio_files_path.isEmpty()? audio_files_path+File.separator+filename : (temp_file_path+File.separator)+filename;
                			Log.i("TDAActivity destpath", destpath);
                 CopyStream(destpath,recieved_uri);
             }
            else {
                result = null;
            }
           }

            // This clears the pending content but leaves catchIntentDone as it is.
            recieved_uri = null;
            recieved_type = null;
            recieved_is_wav = false;
            return result;
	}

	// keeps only the last path component of a display name
	private static String fileNameOnly(String name)
	{
		if (name == null) return null;
		String base = new File(name).getName();
		// "../x/y.wav" gives "y.wav", while "." or ".." give "", which the caller treats as having
		// no name.
		if (base.equals(".") || base.equals("..")) return "";
		return base;
	}

	// copies in a background thread while a progress dialog is shown
	void CopyStream(String destpath , Uri uri)
	{
	// The dialog is shown on the UI thread and the copy runs on a new thread, so the UI keeps
	// responding during large copies.
	runOnUiThread(
				new Runnable()
				{
                	public void run()
                	{
                    	myProgressDialog = ProgressDialog.show(mainActivity, "Caching Content", "Please wait...",true);
						new Thread(){
                		public void run()
                		{
                			try
                			{
								File f = new File(destpath);
								f.setWritable(true,false); // für andere programme
								try (OutputStream outstream = new FileOutputStream (f);
										InputStream in = mainActivity.getContentResolver().openInputStream(uri)) {
									// Copies in 1 KB chunks until read returns -1 at the end of
									// the stream.
									byte[] buf = new byte[1024];
									int len;
									while ((len = in.read(buf)) > 0) outstream.write(buf, 0, len);
								}
								// The done flag is set before the path is reported, and the report
								// is made from the worker thread.
								catchIntentDone = true;
								TDA.onReceiveIntentInfo(destpath);
								}
							catch ( Exception e ) {Log.e("TDAActivity", "CopyStreamThread error",e); new File(destpath).delete();}	
							finally
							{
								// Dismiss the Dialog
                    			myProgressDialog.dismiss();
                    			// Reached on failure as well; the catch block deletes the partly
                    			// written file and no path is reported.
                    			catchIntentDone = true;
							}
                		}
						}.start();
					}
				}
			);			
	}
}
