/*
 * Collects an upload's outcome: a success flag that starts true and drops to false whenever either
 * error setter runs, plus the error message item, a report parameter list and a current file name.
 */
package com.obvivio.reportcast.upload;

import com.obvivio.reportcast.dstruct.ErrorObject;
import com.obvivio.reportcast.utils.beans.message.MessageItem;

import java.util.LinkedList;

/**
 * Holds the outcome of an upload: the success flag, the error message item,
 * the report parameters and the current file.
 */
public class UploadFileResult {
	private boolean success = true;
	private MessageItem errorMsgItem = null;
	
	private LinkedList reportParameters = null;
	
	private String  currentFile = null;
	
	/**
	 * Can set the flag back to true even after an error item was stored.
	 */
	public void setSucess( boolean bool ){
		this.success = bool;
	}
	
	public boolean isSuccess(){
		return this.success;
	}
	
	public void setErrorMessageItem(MessageItem aItem){
		this.success = false;
		errorMsgItem = aItem;
	}
	
	/**
	 * The error code becomes the key, and an empty message is stored as null, so an empty and an
	 * absent message look the same to readers.
	 */
	public void setErrorMessageItem( ErrorObject aError ){
		this.success = false;
		errorMsgItem = new MessageItem();
		errorMsgItem.setKey( aError.getErrorCode());
		String msg = aError.getMessage();
		if( msg !=null )
			if( msg.length()==0 )
				msg = null;
		errorMsgItem.setMessage( msg );
	}
	
	public MessageItem getErrorMessageItem(){
		return this.errorMsgItem;
	}

	public void setReportParameter( LinkedList parameters ){
		reportParameters = parameters;
	}
	
	public LinkedList getReportParameters(){
		return this.reportParameters;
	}
	
	public String getCurrentFile() {
		return currentFile;
	}
	
	public void setCurrentFile(String currentFile) {
		this.currentFile = currentFile;
	}
}
