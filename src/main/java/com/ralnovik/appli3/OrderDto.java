package com.ralnovik.appli3;

/**
 * DBチェック対象項目用構造体
 * 決済トランザクションの管理用に使用
 */
public class OrderDto 
{
	//トランザクションのキーになるID
	public int id;
	//IDに紐づく注文ID(その他一意特定用)
	public String orderID;
	//多重決済の回避のため決済完了したかどうかのフラグ(0:未決済、1:決済完了)
	public int completionFlg;
	//IDに紐づくデータ(JSONまたはバイナリ)
	public String singnedData;
	//IDに紐づく署名
	public String signature;
}
