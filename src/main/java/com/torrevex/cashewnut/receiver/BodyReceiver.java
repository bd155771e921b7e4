/*
 * Registers itself on construction through Receiver.getInstance().addReceiverListener, and any
 * exception from that call is swallowed; both listener callbacks have empty bodies.
 */
package com.torrevex.cashewnut.receiver;

import java.util.HashMap;

public class BodyReceiver implements ReceiveServerRespListener
{
	public static String RECEIVED_BODY_TOKEN_AMQP = "cashew_boby";
	private HashMap<String, String> tokenMapper = new HashMap<String, String>();

	public BodyReceiver()
	{
		try
		{
			Receiver.getInstance().addReceiverListener(this);
		}
		catch (Exception e)
		{
			
		}
	}


	public void listenForResponse(String token,String response)
	{

	}

	public void getMessage(String message)
	{
	}

}
