/*
 * StringTables.java
 *
 * This class stores all the String tables.
 */

interface StringTables {

	/***************************** GAMETEXT *****************************/
	public static final String optionLabels[] = { "遊戲儲存", "音量調整", "文章速度", "返回首頁" };

    /** Option menu command labels */
    public static final String[] commandLabels = { "選單", "返回", "儲存", "選單", "取消" };
 

    /**
     * Empty string table.
     */
    static final String[] emptyStrings = { };

     /**
      * Eleven names, font0 to font10, so the valid indices are 0 to 10.
      */
     static final String fontNames[] =
    {
    		"font0",
    		"font1",
    		"font2",
    		"font3",
    		"font4",
    		"font5",
    		"font6",
    		"font7",
    		"font8",
    		"font9",
    		"font10"

    };
 

    /**
     * Screen texts stored as consecutive fragments in one flat array. Each dialog's title and
     * lines sit next to each other. In the volume and speed settings, each level label is followed
     * by its marker string ("×", ">", ">>", ">>>"). Inserting or removing an entry changes the
     * position of every later entry.
     */
    static final String[] messageTexts = {

        "選單", "儲存",
        "劇本進行中", "確定儲存？", "資料已經儲存。",
        "音量", "調整音量的", "大小",
        "無", "×", "小",
        ">", "中", ">>",
        "大", ">>>",
        "文章速度", "調整文章的", "速度。  ",
        "低速", "×", "中速",
        ">", "高速", ">>",
        "瞬速", ">>>",
        "返回首頁", "確定返回", "遊戲首頁？",
        "資料", "完畢。",
        "資料", "載入", "儲存", "無資料"  
    };





    /** Yes/no labels */
    public static final String[] yesNoLabels = { "是", "/", "否" };

    /** Chapter labels, shown on the save slots */
     static final String[] digitLabels = { "1", "2", "3", "4", "尾聲" };

	 /**
	  * Eleven speaker names. The last entry is three full-width question marks rather than a name.
	  */
	 static final String[] characterNames =  {
			    "藍", 
			    "和人", 
			    "靜香", 
			    "悠子", 
			    "土肥", 
			    "嘉穗里", 
			    "本多", 
			    "遊佐", 
			    "老婆婆", 
			    "トオル", 
			    "？？？" 
			};     
    /*************************** MAINMENUTEXT ***************************/

    /** Menu command labels */
    public static final String[] menuCommands =
    { "選單", "設定", "Try", "結束", "是" , "否" , "返回","首頁","繼續","離開"};

	/** Resource names used to load image resources. */
    static final String[] resourceNames = {
        "aoi00", 
        "aoi01", 
        "aoi02", 
        "aoi03", 
        "aoi04", 
        "aoi05",
        "kazuto00", 
        "kazuto01", 
        "kazuto02", 
        "kazuto03",
        "keiji00", 
        "keiji01", 
        "keiji02",
        "takasi00", 
        "takasi01", 
        "takasi02",
        "yuuko00",
        "yuuko01",
        "shizuka00", 
        "shizuka01", 
        "shizuka02", 
        "shizuka03",
        "asami00", 
        "asami01", 
        "asami02",
        "kaori00",
        "kaori01",
        "bg09",
        "bg10",
        "bg11",
        "bg12",
        "bg13",
        "bg14",
        "bg15",
        "bg16",
        "bg17",
        "bg18",
        "bg19",
        "bg20",
        "bg21",
        "ob01", 
        "ob02", 
        "ob03", 
        "ob04", 
        "ob05", 
        "ob06",
        "ob07", 
        "ob08", 
        "ob09", 
        "ob10", 
        "ob11", 
		"ob12", 
        "bg01",  
        "bg02",
        "bg03",
        "bg04",
        "bg05",
        "bg06",
        "bg07",
        "bg08",
		"title",
       "menu01", "menu02", "menu03",
        "menu04", "menu05", "menu06",
        "waiticon",

	    "testwin",
       
    };
    
	/**
	 * Twenty-three sound names. The first twenty-one are music tracks, several of them split into
	 * _2 and _3 parts, and two effects follow at indices 21 and 22.
	 */
	static final String[] soundResourceNames = {

	        "h_bgm01", //bgm
	        "h_bgm01_2",
	        "h_bgm01_3",
	        "h_bgm02",
	        "h_bgm02_2",
	        "h_bgm02_3",
	        "h_bgm03",
	        "h_bgm03_2",
	        "h_bgm04",
	        "h_bgm04_2",
	        "h_bgm04_3",
	        "h_bgm05",
	        "h_bgm05_2",
	        "h_bgm06",
	        "h_bgm06_2",
	        "h_bgm06_3",
	        "h_bgm07",
	        "h_bgm07_2",
	        "h_bgm07_3",
	        "h_bgm08",
	        "h_bgm08_2",
	 		"se01", //se
	        "se02",
	    };
	/**
	 * Holds only each track's first part: eight music names, then the two effects at indices 8 and
	 * 9. Positions differ from soundResourceNames, so the same index names a different resource in
	 * each table.
	 */
	static final String[] bgmResourceNames = {

        "h_bgm01", //bgm
        "h_bgm02",
        "h_bgm03",
        "h_bgm04",           
        "h_bgm05",
        "h_bgm06",
        "h_bgm07",
        "h_bgm08",
		"se01", //se
        "se02",
    };

}
