import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

//Persistence for string array
public final class RecordStoreHelper
{
	public static final String DEFAULT_STORE="DefaultProperty"; //Default record store name
	
	//Read data
	public static final String[] readStrings(String name,final String[] defaultDatas)
	{
		// Returned unchanged when the store is missing or any read fails; errors are swallowed.
		String[] datas=defaultDatas;
		if(name==null) name=DEFAULT_STORE; //Default record store name
		try
		{
			RecordStore store=RecordStore.openRecordStore(name,false);
			try
			{
				// The whole array lives in record 1 as consecutive UTF strings, read until the
				// bytes run out.
				byte[] buffer=store.getRecord(1); //Read data from the first record (ID 1)
				Vector v=new Vector();
				DataInputStream dis=new DataInputStream(new ByteArrayInputStream(buffer));
				while(dis.available()>0) v.addElement(dis.readUTF()); //Use UTF strings for data serialization
				dis.close();
				datas=new String[v.size()];
				v.copyInto(datas);
			}
			catch(Exception e)
			{
			}
			store.closeRecordStore();
		}
		catch(Exception e)
		{
		}
		return(datas);
	}
	
	//Write data
	public static final void writeStrings(String name,final String[] datas)
	{
		try
		{
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(bos);
			// A string over 65535 encoded bytes throws here, and nothing is written.
			for(int i=0;i<datas.length;i++) dos.writeUTF(datas[i]);
			byte[] buffer=bos.toByteArray(); //Convert strings to a byte array
			dos.close();
			RecordStore store=RecordStore.openRecordStore(name,true);
			try
			{
				// In a fresh store the first added record gets ID 1, which readStrings expects.
				if(store.getNumRecords()<1) store.addRecord(buffer,0,buffer.length); //Add new data
				else store.setRecord(1,buffer,0,buffer.length); //Overwrite existing data
			}
			catch(Exception e)
			{
			}
			store.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}
}
