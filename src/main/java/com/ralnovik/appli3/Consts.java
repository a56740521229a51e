/*
 * Lists the billing service's response codes in numeric order, so that a numeric code can be
 * turned into a constant by its ordinal.
 */
package com.ralnovik.appli3;

/**
 * 課金サービスの定数
 */
public class Consts
{
	/** 課金サービスのレスポンスコード(コード順) */
	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** 範囲外のコードはRESULT_ERROR */
		public static ResponseCode valueOf(int index)
		{
			ResponseCode[] values = ResponseCode.values();
			// For example, 1 gives RESULT_USER_CANCELED, and 7 or -1 gives RESULT_ERROR.
			if (index < 0 || index >= values.length)
			{
				return RESULT_ERROR;
			}
			return values[index];
		}
	}
}
