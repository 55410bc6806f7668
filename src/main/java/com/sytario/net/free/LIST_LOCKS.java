package com.sytario.net.free;

class LIST_LOCKS{

	LIST_LOCKS(){};

	public static final int LOCK_NO 		= 0;		// кнопка заблирована кнопка No
    public static final int LOCK_RATE 		= 1;		// кнопка заблирована кнопка Rate
    public static final int LOCK_BUY 		= 2;		// кнопка заблирована buy
    public static final int LOCK_POLL 		= 3;		// кнопка заблирована cancel poll

    public static final int LOCK_MOREAPPS	= 100;		// открыть кнопку More apps
	
}
