package com.ralnovik.appli3;

import java.util.HashMap;

/**
 * One table drives both price and consumable checks, so registering an ID enables both.
 */
public class PurchaseInfo
{
	/** 消耗品のテーブル: プロダクトID, 価格 */
	private static HashMap<String, Float> sTable;

    //------------------------------------------------------------
	// STATIC MEMBERS

    static {
    	// テーブルを作っておく
    	sTable = new HashMap<String, Float>();
    		
		// ここに消耗品のアイテムを登録すること

		// 100円
    	sTable.put("a0001208", 100.0f);

		// 300円
    	sTable.put("a0001209", 300.0f);

		// 500円
    	sTable.put("a0001210", 500.0f);

		// 900円
    	sTable.put("a0001211", 900.0f);

		// 1700円
    	sTable.put("a0001212", 1700.0f);

		// 3500円
    	sTable.put("a0001213", 3500.0f);

		// 6800円
    	sTable.put("a0001214", 6800.0f);

		// 120円
    	sTable.put("a0001222", 120.0f);

		// 360円
    	sTable.put("a0001223", 360.0f);

		// 600円
    	sTable.put("a0001224", 600.0f);

		// 1080円
    	sTable.put("a0001225", 1080.0f);

		// 2000円
    	sTable.put("a0001226", 2000.0f);

		// 4200円
    	sTable.put("a0001227", 4200.0f);

		// 8400円
    	sTable.put("a0001228", 8400.0f);

    }
    
    /**
     * IDに対応する円価格を返す
     * @param productId プロダクトID
     * @return 円価格(未登録なら0)
     */
    public static float getPrice(final String productId)
    {
    	// The table is filled only in the static block and is read-only afterwards.
    	final Float price = sTable.get(productId);
    	if (price != null) return price;
    	
    	// Unknown IDs return 0, which cannot be told apart from a zero price. Use isConsumableItem
    	// to test membership.
    	return 0;
    }

    /**
     * 消耗品かどうか
     * @param productId   プロダクトID
     * @return 消耗品ならtrue
     */
    public static boolean isConsumableItem(final String productId)
    {
    	return sTable.containsKey(productId);
    }

}
