package telrinia.sms;

/**
 * Results arrive on the sending thread, once per started send.
 */
public interface SmsSendListener{
	/**
	 * SMS送信完了時に呼び出されるリスナ
	 * @param success 結果(true:sucess,false:failed)
	 */
	public void onSendResult(boolean success);

}
