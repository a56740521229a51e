/*
 * Carries a user's UUID record as public fields and can be serialized; toString gives a one-line
 * dump.
 */
package com.ralnovik.appli3;

import java.io.Serializable;

/**
 * アプリユーザーが保持するUUIDをユーザーに表示するためのオブジェクト
 */
public class UuidDto implements Serializable {
	private static final long serialVersionUID = -6068921611998443806L;

	/** ID */
	public int id;

	/** 有効/無効 */
	public int status;

	/** アプリユーザーが保持するユニークID(UUID) */
	public String udId;

	/** ユーザーID再発行のための任意のヒント */
	public String hint;

	/** ユーザーID再発行のためのキー(UUID) */
	public String uuId;

	/** サーバにて再発行されたユーザーIDの更新日付 */
	public String renewDateStr;

	/** 成功時アラートメッセージ */
	public String message;

	/** 成功時アラートメッセージキー */
	public String key;

	/** 成功時キー */
	public int code;

	/**
	 * Labels id as "code:", puts a comma only before status and skips key, e.g. id 5, status 1 and
	 * udId "ab" start "code:5,1ab".
	 */
	@Override
	public String toString()
	{
		return
		"code:" + this.id
		+ "," + this.status
		+ this.udId
		+ this.hint
		+ this.uuId
		+ this.renewDateStr
		+ this.message
		+ this.code
		;
	}
}
