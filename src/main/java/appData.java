/*
 * Keeps one registration record in a MIDP record store and checks it against a registration server
 * over HTTP. initApp opens the store into rStore, which every other method uses, so it must run
 * first; closeAppData releases it. storeAppData appends the record, while updateAppData and
 * loadAppData overwrite or read record ID 1, each using the same fixed layout of seven UTF strings
 * followed by one int. softwareValidate loads that record and, for a PROD build whose status field
 * is "invalid", posts the fourth and sixth fields through pingServer. It maps the reply to a
 * status and an alert, writes the status back and reloads the record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class appData {

	/**
	 * Stays null until initApp succeeds; the store, update, load and close methods all dereference
	 * it.
	 */
	RecordStore rStore;
	boolean trialExp=false;
	/**
	 * Set by initApp: true when the opened store holds no records, so record 1 does not exist yet
	 * for updateAppData or loadAppData.
	 */
	boolean isAPPDATAfileEmpty = false;
	public int trialVal = 0;
	public int trialCount = 5;
	
	

	public appData() {

	rStore=null;



	}



	public  void initApp() {


		try {



			   // The true flag creates the store if it is absent; on failure the exception is only
			   // printed, leaving rStore null.
			   rStore = RecordStore.openRecordStore("QWERTYappData", true);
					



			    //is it first time?

					if(rStore.getNumRecords()!=0)


						isAPPDATAfileEmpty = false;


					else

						isAPPDATAfileEmpty = true;







			}

			catch (Exception e) {

				System.out.println("exception "+e);

			}

	}
	
   public void closeAppData() {
	   
	   try {
		rStore.closeRecordStore();
	} catch (RecordStoreNotOpenException e) {
		e.printStackTrace();
	} catch (RecordStoreException e) {
		e.printStackTrace();
	}
   }

	/**
	 * Serialises the fields with writeUTF, each a two-byte length followed by modified UTF-8, then
	 * a four-byte int; loadAppData reads them back in this exact order, so both must change
	 * together. Record-store and I/O failures return false instead of throwing.
	 */
	public boolean storeAppData(String name, String hash, String valid, String userKey, String appKey,String email, String expHash, int trialcount){

		ByteArrayOutputStream baos;
		DataOutputStream dos;
		

		try {

			
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(name);
			dos.writeUTF(hash);
			dos.writeUTF(valid);
			dos.writeUTF(userKey);
			dos.writeUTF(appKey);
			dos.writeUTF(email);
			dos.writeUTF(expHash);
			dos.writeInt(trialcount);
			
			// addRecord appends a new record on every call, while the update and load methods only
			// touch ID 1, so a second call leaves ID 1 holding the first data.
			rStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);

			baos.reset();
			dos.close();
			dos=null;
			
			System.out.println("ApplicationData::getNumrecord = "+rStore.getNumRecords()+", Name = "+name);
			
			return true;
		}

		
        catch(RecordStoreNotFoundException ex1){
	   
			return false;
			
		}
		catch (RecordStoreException re) {

			return false;

 			} catch (IOException ie) {
		         return false;
        	}
	}

	/**
	 * Uses the same field layout as storeAppData but replaces record 1 in place rather than adding
	 * a record.
	 */
	public boolean updateAppData(String name, String hash, String valid, String userKey, String appKey,String email, String expHash, int trialCount){

		ByteArrayOutputStream baos;
		DataOutputStream dos;
				
      
		try {

			// only overwrite an existing first record
			if (rStore.getRecord(1) == null)
				return false;

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(name);
			dos.writeUTF(hash);
			dos.writeUTF(valid);
			dos.writeUTF(userKey);
			dos.writeUTF(appKey);
			dos.writeUTF(email);
			dos.writeUTF(expHash);
			dos.writeInt(trialCount);
			
			rStore.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);

			baos.reset();
			dos.close();
			dos=null;

			return true;
		}


		catch(RecordStoreNotFoundException ex1){

			return false;

			}


			catch (RecordStoreException re) {

				return false;

			}
			catch (IOException ie) {

				return false;

			}
			
	}

	
	/**
	 * Returns the eight fields in write order, all as Strings with the trial count converted by
	 * Integer.toString. Elements are added only after every read succeeds, so the Vector is either
	 * complete or empty.
	 */
	public Vector loadAppData() {




			ByteArrayInputStream bais = null;
			DataInputStream dis = null;

			Vector v = new Vector();

			
			     try {

			    	 // The record is fetched twice, once for the null check and again for parsing.
			    	 if(rStore.getRecord(1)!=null) {
			    		 
			    	 
			    	  byte[] data = rStore.getRecord(1);

					  bais = new ByteArrayInputStream(data);
					  dis = new DataInputStream(bais);

					   String name = dis.readUTF();
					   String hash = dis.readUTF();
					   String valid = dis.readUTF();
					   String userKey = dis.readUTF();
					   String appKey = dis.readUTF();
					   String email = dis.readUTF();
					   String expHash = dis.readUTF();
					   int trialCount = dis.readInt();
					   
					   

					   bais.reset();
					   dis.close();
					   
					   dis=null;
					   bais=null;


					   v.addElement(name);
					   v.addElement(hash);
					   v.addElement(valid);
					   v.addElement(userKey);
					   v.addElement(appKey);
					   v.addElement(email);
					   v.addElement(expHash);
					   v.addElement(Integer.toString(trialCount));

			    	 }



			    } catch (IOException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}

			return v;
	}
	
	
	/**
	 * Sends the form body "2=<key>&1=<deviceID>" with no URL encoding and returns the raw response
	 * body. Any failure, including the connection open, returns "Error|1001 - Connection Failed",
	 * which softwareValidate handles in its final else branch.
	 */
	public String pingServer(String key, String deviceID){
		String UrlLink = "http://www.registration.example/register.php";
		HttpConnection hc = null ;
		InputStream is = null;
		OutputStream os = null;
		
		try
		{
			
			hc = (HttpConnection)Connector.open(UrlLink);
			hc.setRequestMethod(HttpConnection.POST);
			hc.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Confirguration/CLDC-1.0");
			hc.setRequestProperty("Accept_Language", "en-US");
			hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			String str = "";
			os = hc.openOutputStream();
			
			str = str + "2="+key+"&";
			str = str + "1="+deviceID;
			
			os.write(str.getBytes());
			
			StringBuffer sb = new StringBuffer();
			is = hc.openDataInputStream();
			int ch;
			// Each byte is cast straight to a char, so only single-byte responses such as "1" or
			// "-2" come through unchanged.
			while ((ch = is.read()) != -1) {
			    sb.append((char) ch);
			}
				
				System.out.println("Read Data from SERVER:  "+ sb.toString());
			return sb.toString();
		}
		catch(Exception e)
		{
			System.out.println(e);
			System.out.println("Http Post Thread Failed");
			return "Error|1001 - Connection Failed";
		}
		finally
		{ //close all
			// Streams are closed before the connection; a failure here is only printed and does
			// not change the returned value.
			try {
		
				if (is != null)
				{
					is.close();
				}		
				if (os != null)
				{
					os.close();
				}
				if (hc != null)
				{
					hc.close();
				}
				

		} 
		catch (Exception e) { System.out.println("Http Post Close Connection Thread failed"); }
	}
	}
	
	/**
	 * Requires record 1 to be loadable: with an empty Vector, elementAt(2) throws
	 * ArrayIndexOutOfBoundsException, which nothing here catches. Returns true for a stored
	 * "valid" status or a server reply of "1", and also when showing the alert throws.
	 */
	public boolean softwareValidate(Display display, String versionBuild){
		String respondStr = "";
		String level = "";
		String msg = "";
		String status = "";


		 Vector swAppDataData = loadAppData();
		 System.out.println("Subscription Status: " + swAppDataData.elementAt(2).toString());
		  
		// Only PROD builds contact the server; any other build with an "invalid" status falls
		// through to the final else branch and returns false.
		if(versionBuild.equals("PROD") && swAppDataData.elementAt(2).toString().equals("invalid")) {
		    respondStr = pingServer(swAppDataData.elementAt(3).toString(), swAppDataData.elementAt(5).toString());
		    System.out.println("Server Response: " + respondStr);
		    
			// Reply codes: "1" registers, "-1" and "-2" give warnings, "-3" and "-4" give errors,
			// and anything else, such as the pingServer failure string, is treated as a connection
			// error.
			if(respondStr.equals("1")){
				System.out.println("REGISTRATION SUCCESSfuL!");
				msg = "Thank you for registering your product. \n    - Support Team";
				level = "Success";
				status = "valid";
				
				//overwrite the data
				updateAppData(swAppDataData.elementAt(0).toString(), swAppDataData.elementAt(1).toString(), status, swAppDataData.elementAt(3).toString(), swAppDataData.elementAt(4).toString(),swAppDataData.elementAt(5).toString(), swAppDataData.elementAt(6).toString(), Integer.parseInt(swAppDataData.elementAt(7).toString()));
				
			}else if(respondStr.equals("-2")){
				System.out.println("KEY IN USE");
				msg = "Registration key already in use. \nPlease contact support@registration.example if you need help";
				level = "Warning";
				status = "invalid";
			}else if(respondStr.equals("-1")){
				System.out.println("Invalid KEY");
				msg = "Invalid key, please check and try again. \nIf you need help please contact support@registration.example";
				level = "Warning";
				status = "invalid";
			}else if(respondStr.equals("-3")){
				System.out.println("UnKnown server error!");
				msg = "Server Error please contact support@registration.example";
				level = "Error";
				status = "invalid";
			}else if(respondStr.equals("-4")){
				System.out.println("Error connection failure");
				msg = "Could not connect to our servers, please try later. \n Or please contact support@registration.example for further help";
				level = "Error";
				status = "invalid";
			}else{
				level = "Error";
				msg = "Connection to the server failed. \nPlease try again later or contact: \nsupport@registration.example for help";
				status = "invalid";
			}
			
			System.out.println("New Subscription Status: " + status);
			
			//overwrite the data
			updateAppData(swAppDataData.elementAt(0).toString(), swAppDataData.elementAt(1).toString(), status, swAppDataData.elementAt(3).toString(), swAppDataData.elementAt(4).toString(),swAppDataData.elementAt(5).toString(), swAppDataData.elementAt(6).toString(), Integer.parseInt(swAppDataData.elementAt(7).toString()));
			
			// Reloads the record so the printed status reflects what was stored rather than the
			// local variable.
			swAppDataData = loadAppData();
			System.out.println("Subscription Status: " + swAppDataData.elementAt(2).toString());
			
			
			try{
				// The alert stays on screen until dismissed because of Alert.FOREVER; the alert's
				// level picks both its title and the return value.
				if(level.equals("Error")){
					Alert pLevel = new Alert("Error!");
					pLevel.setString(msg);
					pLevel.setTimeout(Alert.FOREVER);
					display.setCurrent(pLevel);
					return false;
				}else if(level.equals("Warning")){
					Alert pLevel = new Alert("Warning!");
					pLevel.setString(msg);
					pLevel.setTimeout(Alert.FOREVER);
					display.setCurrent(pLevel);
					return false;
				}else if(level.equals("Success")){
					Alert pLevel = new Alert("Success!");
					pLevel.setString(msg);
					pLevel.setTimeout(Alert.FOREVER);
					display.setCurrent(pLevel);
					return true;
				}else {
					return false;
				}
			}catch(Exception e){
				return true;
			}

		}else if(swAppDataData.elementAt(2).toString().equals("valid")){ 	
		return true;
		}else{
			return false;
		}
	}
}
