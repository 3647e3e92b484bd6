/*
 * Turns JSON chat payloads into Message entities with Gson and fills in local fields. The
 * payload's id becomes remoteId, the partner comes from the sender JID or the room id, and
 * incoming chat messages start unread. Each method returns null when Gson produces no object, as
 * it does for empty input; malformed JSON throws to the caller.
 */
package com.obdato.mblog.circle.chat.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdato.mblog.circle.chat.entity.Message;
import com.obdato.mblog.utils.JabberUtil;

public class MessageUtil {
	
	public static Message toNormalMessage(String jsonBody,String from){
		Gson gson = new GsonBuilder().create() ;
		Message message = gson.fromJson(jsonBody, Message.class);
		if(message == null)
			return null ;
		
		// The payload id moves into remoteId. One-to-one messages also reset voiceStatus to 0,
		// which group messages leave as parsed.
		message.setRemoteId(message.getId()) ;
		String friender = JabberUtil.fromJID(from) ;
		message.setPartner(friender) ;
		message.setRead(0) ;
		message.setVoiceStatus(0) ;
		return message ;
	}
	
	public static Message toGroupMessage(String jsonBody,String roomId){
		Gson gson = new GsonBuilder().create() ;
		Message message = gson.fromJson(jsonBody, Message.class);
		if(message == null) return null ;
		
		message.setRemoteId(message.getId()) ;
		message.setPartner(roomId) ;
		message.setRead(0) ;
		return message ;
	}
	
	public static Message toReceiptMessage(String jsonBody,String from){
		Gson gson = new GsonBuilder().create() ;
		Message message = gson.fromJson(jsonBody,Message.class);
		if(message == null) return null ;
		// Receipts keep every parsed field and only get their partner set.
		String friender = JabberUtil.fromJID(from) ;
		message.setPartner(friender) ;
		return message ;
	}
	
	/**
	 * Builds a receipt Message with type 1 and status 4 for the given remote message id and
	 * partner.
	 */
	public static Message generateReceiptMessage(String receiver,int status,long remoteId){
		Message message = new Message() ;
		message.setType(1) ;
		message.setStatus(4) ;
		message.setRemoteId(remoteId) ;
		message.setPartner(receiver);
		return message ;
	}
	
}
