package com.garvitia.android.model;

/**
 * The order that a payment answer carries.
 */
public class Payment {
	private final String mOrderId;
	private final String mGoodsId;
	private final String mGoodsName;

	public Payment(String aOrderId, String aGoodsId, String aGoodsName){
		mOrderId = aOrderId;
		mGoodsId = aGoodsId;
		mGoodsName = aGoodsName;
	}
}
