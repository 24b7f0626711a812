package telrinia.sms;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import telrinia.TelriNiaMIDlet;

public final class SmsSender implements Runnable{
	/** for singleton */
	private static SmsSender instance = null;
	/** 送信結果を受け取るリスナ */
	private static SmsSendListener listener = null;
	/** 送信先address */
	private String address;
	/** 送信先port */
	private String port;
	/** 送信メッセージ */
	private String message;
	/**
	 * コンストラクタ
	 * @param port
	 */
	private SmsSender( String port ){
		this.port = port;
		this.address = null;
	}
	
	/**
	 * インスタンスを提供
	 * @param listener 送信完了を受け取るリスナ
	 * @return SMSの送信を行うインスタンス
	 */
	public static SmsSender getInstance( SmsSendListener listener ){
		String port;
		// Replaces the listener on every call, so only the latest one hears results, even for
		// earlier sends.
		SmsSender.listener = listener;
		if( SmsSender.instance == null ){
			// Read only when the first instance is made; a missing property falls back to port
			// "0".
			if( ( port = TelriNiaMIDlet.getInstance().getAppProperty( "SMS-Port" ) ) == null ){
				port = "0";
			}
			SmsSender.instance = new SmsSender( port );
		}
		return SmsSender.instance;
	}
	
	/**
	 * メッセージを送信し、宛先代表ipを作成
	 * @param address 宛先番号
	 * @param message メッセージ
	 */
	public final String send( String address, String message ){
		return sendOnPort( address, this.port, message );
	}
	
	/**
	 * メッセージを任意のポート番号で送信し、宛先代表ipを作成
	 * @param address 宛先番号
	 * @param port 宛先ポート
	 * @param message メッセージ
	 */
	public final String sendOnPort( String address, String port, String message ){
		// Each send gets its own sender, so a later send can't overwrite this one's address, port
		// or message before its thread reads them, and the shared port stays as it was.
		SmsSender task = new SmsSender( port );
		task.address = "sms://" + address;
		task.message = message;
		(new Thread( task )).start();
		return task.address + ":" + task.port;
	}

	public final void run(){
		MessageConnection conn;
		TextMessage tmsg;
		String addr;
		boolean success = true;
		addr = this.address + ":" + this.port;
		conn = null;
		try{
			conn = (MessageConnection)Connector.open( addr );
			tmsg = (TextMessage)conn.newMessage( MessageConnection.TEXT_MESSAGE );
			tmsg.setAddress( addr );
			tmsg.setPayloadText( message );
			conn.send( tmsg );
		}catch(Throwable e){
			e.printStackTrace();
			success = false;
		}
		if( conn != null ){
			try {
				conn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A failed close does not change the reported result.
		if( SmsSender.listener != null ){
			SmsSender.listener.onSendResult( success );
		}
	}
}
