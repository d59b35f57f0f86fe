/*
 * Draws the debug screens: a top menu plus sub-pages for warping to a map, editing a party member,
 * battle settings, a sound check, shortcut commands and developer toggles. drawDebugMenu is the
 * entry point. state[0] picks the top menu (10) or a sub-page (20), page picks which sub-page, and
 * each sub-page draws its full content only when state[1] is 10. Selection lives in selectedIndex
 * and the choices array, which this class only reads, never changes; each row compares its own
 * selection index with selectedIndex to pick the highlight colour. The draw methods share originX,
 * rowY, index and offsetX as layout cursors, and all but drawBattleDebug reset rowY before drawing
 * rows.
 */
package com.valvirio.android_googleplay.dq2_gp;

public class Debug {
	/**
	 * When 1, the top menu gains the developer-command entry and page 5 draws; any other value
	 * hides both and moves 戻る up to selection index 5.
	 */
	public static int debugMode = 0;
	/**
	 * Map names in menu order, drawn by drawMapList; a name's position is its selection index, and
	 * drawMapList's fixed count of 145 must stay equal to the number of entries here.
	 */
	public static String[] mapNames={
		"ＷＭ\tワールドマップ",
		"Ｃ10 ローレシア城 1F",
		"Ｃ11 ローレシア城 2F",
		"Ｃ12 ローレシア城 B1",
		"Ｃ20 サマルトリア城 1F",
		"Ｃ21 サマルトリア城 2F",
		"Ｃ30 ムーンブルク城 1F 壊滅前",
		"Ｃ31 ムーンブルク城 1F",
		"Ｃ32 ムーンブルク城 B1",
		"Ｃ40 ラダトーム城",
		"Ｃ41 ラダトーム城 2F 1",
		"Ｃ42 ラダトーム城 2F 2",
		"Ｃ50 デルコンダル",
		"Ｍ10 リリザの町 1F",
		"Ｍ11 リリザの町 2F",
		"Ｍ20 ムーンペタ 1F",
		"Ｍ21 ムーンペタ B1",
		"Ｍ30 ルプガナ 1F 1",
		"Ｍ31 ルプガナ 1F 2",
		"Ｍ40 テパの村 1F",
		"Ｍ41 テパの村 B1",
		"Ｍ42 テパの村 水門（閉門）",
		"Ｍ43 テパの村 水門（開門）",
		"Ｍ50 ベラヌール",
		"Ｍ60 ザハン 1F",
		"Ｍ61 ザハン 2F",
		"Ｍ70 ペルポイ 地上入口",
		"Ｍ71 ペルポイ B1",
		"Ｓ10 南東の島の祠",
		"Ｓ20 ローレシア南の祠",
		"Ｓ30 ローラの門 北の祠",
		"Ｓ40 ムーンブルク 西の祠",
		"Ｓ50 ルプガナ 北の祠 1F",
		"Ｓ51 ルプガナ 北の祠 B1",
		"Ｓ60 聖なる祠 1F",
		"Ｓ61 聖なる祠 B1",
		"Ｓ70 ベラヌール 北の祠",
		"Ｓ80 炎の祠",
		"Ｓ90 北のお告げ所 1F",
		"Ｓ91 北のお告げ所 B1",
		"ＳA0 ﾛﾝﾀﾞﾙｷｱ入口南の祠 外観",
		"ＳA1 ﾛﾝﾀﾞﾙｷｱ入口南の祠 1F",
		"ＳA2 ﾛﾝﾀﾞﾙｷｱ入口南の祠 2F",
		"ＳB0 精霊ルビスの祠 B1",
		"ＳB1 精霊ルビスの祠 B2",
		"ＳB2 精霊ルビスの祠 B3",
		"ＳB3 精霊ルビスの祠 B4",
		"ＳB4 精霊ルビスの祠 B5",
		"ＳB5 精霊ルビスの祠 B6",
		"ＳB6 精霊ルビスの祠 B7",
		"ＳＣ0 ロンダルキアの祠",
		"T10 風の塔 1F",
		"T11 風の塔 2F",
		"T12 風の塔 3F",
		"T13 風の塔 4F",
		"T14 風の塔 5F",
		"T15 風の塔 6F",
		"T16 風の塔 7F",
		"T17 風の塔 8F",
		"T20 ドラゴンの角 南 1F",
		"T21 ドラゴンの角 南 2F",
		"T22 ドラゴンの角 南 3F",
		"T23 ドラゴンの角 南 4F",
		"T24 ドラゴンの角 南 5F",
		"T25 ドラゴンの角 南 6F",
		"T30 ドラゴンの角 北 1F",
		"T31 ドラゴンの角 北 2F",
		"T32 ドラゴンの角 北 3F",
		"T33 ドラゴンの角 北 4F",
		"T34 ドラゴンの角 北 5F",
		"T35 ドラゴンの角 北 6F",
		"T36 ドラゴンの角 北 7F",
		"T40 大灯台 外観",
		"T41 大灯台 1F",
		"T42 大灯台 2F",
		"T43 大灯台 3F",
		"T44 大灯台 4F",
		"T45 大灯台 5F",
		"T46 大灯台 6F",
		"T47 大灯台 7F",
		"T48 大灯台 8F",
		"T50 満月の塔 1F",
		"T51 満月の塔 2F",
		"T52 満月の塔 3F",
		"T53 満月の塔 4F",
		"T54 満月の塔 5F",
		"T55 満月の塔 6F",
		"T56 満月の塔 7F",
		"D10 勇者の泉の洞窟 B1",
		"D11 勇者の泉の洞窟 B2",
		"D20 湖の洞窟 B1",
		"D21 湖の洞窟 B2",
		"D30 ローラの門の洞窟",
		"D40 竜王の城 1F",
		"D41 竜王の城 B1 1",
		"D42 竜王の城 B1 2",
		"D43 竜王の城 B2 1",
		"D44 竜王の城 B2 2",
		"D45 竜王の城 B3",
		"D46 竜王の城 B4 1",
		"D47 竜王の城 B4 2",
		"D48 竜王の城 B5 1",
		"D49 竜王の城 B5 2",
		"D4A 竜王の城 B6",
		"D4B 竜王の城 B7",
		"D50 海底の洞窟 B1",
		"D51 海底の洞窟 B2",
		"D52 海底の洞窟 B3 1",
		"D53 海底の洞窟 B3 2",
		"D54 海底の洞窟 B3 3",
		"D55 海底の洞窟 B3 4",
		"D56 海底の洞窟 B3 5",
		"D57 海底の洞窟 B3 6",
		"D58 海底の洞窟 B4",
		"D59 海底の洞窟 B5 1",
		"D5A 海底の洞窟 B5 2",
		"D60 ﾛﾝﾀﾞﾙｷｱへの洞窟 B1",
		"D61 ﾛﾝﾀﾞﾙｷｱへの洞窟 1F",
		"D62 ﾛﾝﾀﾞﾙｷｱへの洞窟 2F 1",
		"D63 ﾛﾝﾀﾞﾙｷｱへの洞窟 2F 2",
		"D64 ﾛﾝﾀﾞﾙｷｱへの洞窟 2F 3",
		"D65 ﾛﾝﾀﾞﾙｷｱへの洞窟 3F 1",
		"D66 ﾛﾝﾀﾞﾙｷｱへの洞窟 3F 2",
		"D67 ﾛﾝﾀﾞﾙｷｱへの洞窟 3F 3",
		"D68 ﾛﾝﾀﾞﾙｷｱへの洞窟 4F 1",
		"D69 ﾛﾝﾀﾞﾙｷｱへの洞窟 4F 2",
		"D6A ﾛﾝﾀﾞﾙｷｱへの洞窟 4F 3",
		"D6B ﾛﾝﾀﾞﾙｷｱへの洞窟 4F 4",
		"D6Ｃ ﾛﾝﾀﾞﾙｷｱへの洞窟 4F 5",
		"D6D ﾛﾝﾀﾞﾙｷｱへの洞窟 5F 1",
		"D6E ﾛﾝﾀﾞﾙｷｱへの洞窟 5F 2",
		"D6F ﾛﾝﾀﾞﾙｷｱへの洞窟 5F 3",
		"D6G ﾛﾝﾀﾞﾙｷｱへの洞窟 5F 4",
		"D6H ﾛﾝﾀﾞﾙｷｱへの洞窟 6F",
		"D70 ハーゴンの神殿 1F",
		"D71 ハーゴンの神殿 2F",
		"D72 ハーゴンの神殿 3F",
		"D73 ハーゴンの神殿 4F",
		"D74 ハーゴンの神殿 5F",
		"D75 ハーゴンの神殿 6F",
		"D76 ハーゴンの神殿 7F",
		"D80 ラダトーム東 沼地の洞窟",
		"Ｃ10G ローレシア城(幻影) 1F",
		"Ｃ11G ローレシア城(幻影) 2F",
		"Ｃ12G ローレシア城(幻影) B1",
	};
	/**
	 * File whose presence drawSoundCheck tests on every draw to decide whether the 読込 row is shown
	 * dimmed.
	 */
	public static String soundFileName="retro1_volume.bin";
	/**
	 * Sound-check list in display order rather than numeric order, skipping sound 0; each entry
	 * pairs a name from GameData.soundNames with that same index. The BGM row reads position
	 * choices[0] and the SE row position choices[1]+29, so with 73 entries choices[0] must stay in
	 * 0..72 and choices[1] in 0..43.
	 */
	private static Debug$debugSound[] soundEntries2 = {
		new Debug$debugSound(GameData.soundNames[1],1),
		new Debug$debugSound(GameData.soundNames[2],2),
		new Debug$debugSound(GameData.soundNames[3], 3),
		new Debug$debugSound(GameData.soundNames[4], 4),
		new Debug$debugSound(GameData.soundNames[5], 5),
		new Debug$debugSound(GameData.soundNames[6], 6),
		new Debug$debugSound(GameData.soundNames[7], 7),
		new Debug$debugSound(GameData.soundNames[8], 8),
		new Debug$debugSound(GameData.soundNames[9], 9),
		new Debug$debugSound(GameData.soundNames[10], 10),
		new Debug$debugSound(GameData.soundNames[11], 11),
		new Debug$debugSound(GameData.soundNames[12], 12),
		new Debug$debugSound(GameData.soundNames[13], 13),
		new Debug$debugSound(GameData.soundNames[14], 14),
		new Debug$debugSound(GameData.soundNames[15], 15),
		new Debug$debugSound(GameData.soundNames[16], 16),
		new Debug$debugSound(GameData.soundNames[22], 22),
		new Debug$debugSound(GameData.soundNames[23], 23),
		new Debug$debugSound(GameData.soundNames[24], 24),
		new Debug$debugSound(GameData.soundNames[25], 25),
		new Debug$debugSound(GameData.soundNames[26], 26),
		new Debug$debugSound(GameData.soundNames[27], 27),
		new Debug$debugSound(GameData.soundNames[28], 28),
		new Debug$debugSound(GameData.soundNames[47], 47),
		new Debug$debugSound(GameData.soundNames[29], 29),
		new Debug$debugSound(GameData.soundNames[30], 30),
		new Debug$debugSound(GameData.soundNames[31], 31),
		new Debug$debugSound(GameData.soundNames[32], 32),
		new Debug$debugSound(GameData.soundNames[33], 33),
		new Debug$debugSound(GameData.soundNames[34], 34),
		new Debug$debugSound(GameData.soundNames[35], 35),
		new Debug$debugSound(GameData.soundNames[36], 36),
		new Debug$debugSound(GameData.soundNames[37], 37),
		new Debug$debugSound(GameData.soundNames[38], 38),
		new Debug$debugSound(GameData.soundNames[40], 40),
		new Debug$debugSound(GameData.soundNames[64], 64),
		new Debug$debugSound(GameData.soundNames[65], 65),
		new Debug$debugSound(GameData.soundNames[66], 66),
		new Debug$debugSound(GameData.soundNames[77], 77),
		new Debug$debugSound(GameData.soundNames[41], 41),
		new Debug$debugSound(GameData.soundNames[42], 42),
		new Debug$debugSound(GameData.soundNames[43], 43),
		new Debug$debugSound(GameData.soundNames[44], 44),
		new Debug$debugSound(GameData.soundNames[39], 39),
		new Debug$debugSound(GameData.soundNames[45], 45),
		new Debug$debugSound(GameData.soundNames[46], 46),
		new Debug$debugSound(GameData.soundNames[48], 48),
		new Debug$debugSound(GameData.soundNames[49], 49),
		new Debug$debugSound(GameData.soundNames[50], 50),
		new Debug$debugSound(GameData.soundNames[51], 51),
		new Debug$debugSound(GameData.soundNames[52], 52),
		new Debug$debugSound(GameData.soundNames[53], 53),
		new Debug$debugSound(GameData.soundNames[54], 54),
		new Debug$debugSound(GameData.soundNames[55], 55),
		new Debug$debugSound(GameData.soundNames[56], 56),
		new Debug$debugSound(GameData.soundNames[57], 57),
		new Debug$debugSound(GameData.soundNames[58], 58),
		new Debug$debugSound(GameData.soundNames[59], 59),
		new Debug$debugSound(GameData.soundNames[60], 60),
		new Debug$debugSound(GameData.soundNames[61], 61),
		new Debug$debugSound(GameData.soundNames[62], 62),
		new Debug$debugSound(GameData.soundNames[63], 63),
		new Debug$debugSound(GameData.soundNames[67], 67),
		new Debug$debugSound(GameData.soundNames[68], 68),
		new Debug$debugSound(GameData.soundNames[69], 69),
		new Debug$debugSound(GameData.soundNames[70], 70),
		new Debug$debugSound(GameData.soundNames[71], 71),
		new Debug$debugSound(GameData.soundNames[72], 72),
		new Debug$debugSound(GameData.soundNames[73], 73),
		new Debug$debugSound(GameData.soundNames[74], 74),
		new Debug$debugSound(GameData.soundNames[75], 75),
		new Debug$debugSound(GameData.soundNames[76], 76),
		new Debug$debugSound(GameData.soundNames[77], 77),
	};
	/**
	 * Sub-page drawn while state[0] is 20: 0 map list, 1 game debug, 2 battle, 3 sound, 4 shortcut
	 * commands, 5 developer commands.
	 */
	public int page;
	/**
	 * state[0] selects the top menu (10) or a sub-page (20); state[1] selects the sub-page phase,
	 * where 10 draws the full page.
	 */
	public int state[]=new int[2];
	/**
	 * Layout cursors shared by all draw methods; a method that does not set originX or rowY draws
	 * wherever the previous one left them.
	 */
	public int index,originX,offsetX,rowY;
	/**
	 * Values edited on the sub-pages, read per page: drawGameDebug uses slots 0-2 and 6-15,
	 * drawSoundCheck 0-1, drawBattleDebug 0 and drawMiscCommands 8.
	 */
	public int[] choices=new int[20];
	CCtrlView[] controlViews=new CCtrlView[5*12];
	CCtrlView[] menuViews=new CCtrlView[7];
	public boolean isEnabled=false;
	/**
	 * selectedIndex is the highlighted row's selection index on the current screen; the two
	 * colours are set once in the constructor.
	 */
	public int selectedIndex,normalColor,highlightColor;
	public Debug(){
		// White for ordinary rows, (255,200,0) for the selected row.
		normalColor=SLColor.rgb(255,255,255);
		highlightColor=SLColor.rgb(255,200,0);
	}
	/**
	 * Rows pass their own selection index, which can differ from the order they are drawn in.
	 */
	public int getItemColor(int itemIndex) {
		return (itemIndex==selectedIndex)?highlightColor:normalColor;
	}
	
	/**
	 * Draws nothing unless state[0] is 10 or 20.
	 */
	public void drawDebugMenu(SLCanvas canvas){
		// Top menu: rows 18 apart from 40+topOffset. originX is not set here, so the column
		// follows whatever the last sub-page left: 25 after the map list, 40 after the sound or
		// game page, 0 before any.
		if(state[0]==10){
			SLDraw.drawTextColored(canvas, "＊＊ ＤＥＢＵＧ ＭＯＤＥ ＊＊",30,25+APP.getDebugSettings().topOffset,normalColor);
			float lineY=40+APP.getDebugSettings().topOffset;
			SLDraw.drawTextColored(canvas,"ルーラ",originX,lineY,selectedIndex==0?highlightColor:normalColor );
			lineY+=18;
			SLDraw.drawTextColored(canvas,"ゲームデバッグ",originX,lineY,selectedIndex==1?highlightColor:normalColor );
			lineY+=18;
			SLDraw.drawTextColored(canvas,"戦闘デバッグ",originX,lineY,selectedIndex==2?highlightColor:normalColor );
			lineY+=18;
			SLDraw.drawTextColored(canvas,"サウンドチェック",originX,lineY,selectedIndex==3?highlightColor:normalColor );
			lineY+=18;
			SLDraw.drawTextColored(canvas,"便利コマンド",originX,lineY,selectedIndex==4?highlightColor:normalColor );
			lineY+=18;
			// The developer entry takes index 5 only in debugMode 1, which pushes 戻る to 6;
			// otherwise 戻る is 5.
			if(debugMode==1){
				SLDraw.drawTextColored(canvas,"ﾃﾞﾊﾞｯｸﾞｺﾏﾝﾄﾞ(開発者用)",originX,lineY,selectedIndex==5?highlightColor:normalColor );
				lineY+=18;
				SLDraw.drawTextColored(canvas,"戻る",originX,lineY,selectedIndex==6?highlightColor:normalColor );
				lineY+=18;
			}else{
				SLDraw.drawTextColored(canvas,"戻る",originX,lineY,selectedIndex==5?highlightColor:normalColor );
				lineY+=18;
			}
		}else if(state[0]==20){
			switch (page) {
			case 0://マップリスト
				drawMapList(canvas);
				break;
			case 1://ゲームデバッグ
				drawGameDebug(canvas);
				break;
			case 2://戦闘デバッグ
				drawBattleDebug(canvas);
				break;
			case 3://サウンドチェック
				drawSoundCheck(canvas);
				break;
			case 4://便利コマンド
				drawMiscCommands(canvas);
				break;
			case 5://デバッグコマンド
			// Page 6 draws nothing; page 5 draws only in debugMode 1.
			case 6:
				if(debugMode!=1)break;
				if(page==5){
					drawDebugCommands(canvas);
				}
				break;
			}
		}
	}
	public void drawMapList(SLCanvas canvas){
		// Phase 0 draws nothing; only phase 10 draws the list.
		switch(state[1]){
		case 0:
			break;
		case 10:
			rowY=(int) (25+APP.getDebugSettings().topOffset);
			SLDraw.drawText(canvas, "＊＊ デバッグルーラ ＊＊", 30, rowY);
			rowY+=15;
			SLDraw.drawText(canvas, "マップ ",originX,rowY);
			rowY+=15;
			originX=25;
			// 15 names per column, columns 320 apart; rows wrap back to the top
			for(index=0;index<145;index++){
				// Worked case: index 16 lands in column 1 at x 345+offsetX on the second row.
				// offsetX shifts every column and is never changed here.
				SLDraw.drawTextColored(canvas, mapNames[index], originX+offsetX+(index/15)*320, rowY, getItemColor(index));
				rowY+=15;
				// Rows start at 55+topOffset, so after 15 rows rowY reaches exactly 280+topOffset
				// and wraps. That keeps each column's row count in step with index/15.
				if(rowY>=280+APP.getDebugSettings().topOffset){
					rowY=(int) (55+APP.getDebugSettings().topOffset);
				}
			}
			break;
		}
	}
	/**
	 * Phase 0 shows only the title at a fixed y of 25. Phase 10 shows the tile level from
	 * choices[0] but sets neither originX nor rowY, so the row sits where the previous draw left
	 * them.
	 */
	public void drawBattleDebug(SLCanvas canvas){
		switch(state[1]){
		case 0:
			SLDraw.drawText(canvas, "＊＊ 戦闘デバッグ ＊＊", 30, 25);
			break;
		case 10:
	    	SLDraw.drawTextColored(canvas, "タイルレベル　",originX,rowY,selectedIndex==0?highlightColor:normalColor);
	    	SLDraw.drawTextColored(canvas, String.format("%d", choices[0]),originX+120,rowY,getItemColor(0));
			break;
		}
	}
	/**
	 * Phase 10 lays out rows 18 apart from 60+topOffset, with selection indices 0-10 in order:
	 * BGM, its volume, SE, its volume, the two category volumes, the two master volumes, STOP, 保存
	 * and 読込.
	 */
	public void drawSoundCheck(SLCanvas canvas){
		switch(state[1]){
		case 0:
			SLDraw.drawText(canvas, "＊＊ サウンドチェック ＊＊", 30, 25);
			break;
		case 10:
			// Checked on every draw, so the 読込 row changes as soon as the file appears or
			// disappears.
			boolean validSoFile=SLFile.fileExists(SLFile.asPath(soundFileName));
			originX=40;
			rowY=(int) (60+APP.getDebugSettings().topOffset);
			SLDraw.drawTextColored(canvas, "＊＊ サウンドチェック ＊＊", 30, 25, normalColor);
			SLDraw.drawTextColored(canvas, "■ファイル単体", originX-14, rowY,normalColor);
			rowY+=18;
			SLDraw.drawTextColored(canvas, "ＢＧＭ　", originX, rowY, getItemColor(0));
			SLDraw.drawTextColored(canvas, String.valueOf(choices[0]), originX+48, rowY, getItemColor(0));
			// choices[0] is a position in soundEntries2, not a sound index; the volume row looks
			// up that entry's soundIndex in Sound.trackVolumes.
			SLDraw.drawTextColored(canvas, soundEntries2[choices[0]].fileName, originX+72, rowY, getItemColor(0));
			
			rowY+=18;
			SLDraw.drawTextColored(canvas, String.format(" vol : %d", Sound.trackVolumes[soundEntries2[choices[0]].soundIndex]), originX,rowY,getItemColor(1));
			rowY+=18;
			SLDraw.drawTextColored(canvas, "ＳＥ　　", originX, rowY, getItemColor(2));
			SLDraw.drawTextColored(canvas, String.valueOf(choices[1]), originX+48, rowY, getItemColor(2));
			// SE positions are offset by 29. For example, choices[1]=0 reads soundEntries2[29],
			// whose soundIndex is 34, so its volume comes from Sound.trackVolumes[34].
			SLDraw.drawTextColored(canvas, soundEntries2[choices[1]+29].fileName, originX+72, rowY, getItemColor(2));
			rowY+=18;
			SLDraw.drawTextColored(canvas, String.format(" vol : %d", Sound.trackVolumes[soundEntries2[choices[1]+29].soundIndex]), originX, rowY, getItemColor(3));
			
			rowY+=18+18;
			SLDraw.drawTextColored(canvas, "■カテゴリー毎", originX-14, rowY,normalColor);
			rowY+=18;
			// Category volumes: index 0 is BGM, 1 is SE.
			SLDraw.drawTextColored(canvas, String.format("ＢＧＭ vol : %d", Sound.categoryVolumes[0]), originX, rowY,getItemColor(4));
			rowY+=18;
			SLDraw.drawTextColored(canvas, String.format("ＳＥ    vol : %d", Sound.categoryVolumes[1]), originX, rowY,getItemColor(5));
			
			rowY+=18+18;
			SLDraw.drawTextColored(canvas, "■マスター音量(たびのねいろ)", originX-14, rowY,normalColor);
			rowY+=18;
			// Master volumes are stored from 0 and shown from 1, so a stored 0 displays as 1.
			SLDraw.drawTextColored(canvas, String.format("ＢＧＭ: %d", APP.getGameState().bgmVolume+1), originX, rowY,getItemColor(6));
			rowY+=18;
			SLDraw.drawTextColored(canvas, String.format("ＳＥ　: %d", APP.getGameState().seVolume+1), originX, rowY,getItemColor(7));
			rowY+=18+18;
			SLDraw.drawTextColored(canvas, "ＳＴＯＰ", originX, rowY,getItemColor(8));
			rowY+=18;
			SLDraw.drawTextColored(canvas, "保存", originX, rowY,getItemColor(9));
			rowY+=18;
			// Without the file, 読込 is dimmed. Unselected, it is grey (100,100,100). Selected, it
			// is the highlight with each of its upper three bytes halved and its lowest byte kept:
			// the shift moves every bit down, and the mask clears each byte's top bit so nothing
			// leaks in from the next byte (0xC8 becomes 0x64). With the file present it uses the
			// usual colours.
			SLDraw.drawTextColored(canvas, "読込", originX, rowY,!validSoFile?selectedIndex==10?(((highlightColor>>>1)&0x7F7F7F00)|(highlightColor&0xFF)):SLColor.rgb(100, 100, 100):getItemColor(10));
			rowY+=18;
			
			break;
		}
	}
	/**
	 * Phase 10 shows the member chosen by choices[0] with level, gold, dead and poison status, HP
	 * and ten item slots. Selection indices are 0-5 for the stats and 6-15 for the slots.
	 */
	public void drawGameDebug(SLCanvas canvas){
		switch(state[1]){
			case 0:
			break;
			case 10:
				originX=40;
				rowY=(int) (50+APP.getDebugSettings().topOffset);
				Window.setHighlighted(true);
				rowY=25;
				SLDraw.drawText(canvas, "＊＊ ゲームデバッグ ＊＊", 30, rowY);
				rowY+=15;
				SLDraw.drawText(canvas, "＊＊ 装備品が全て外れます ＊＊", 30, rowY);
				rowY+=15;
				SLDraw.drawText(canvas, "＊＊ 決定/キャラ変更で内容が保存されます＊＊", 30, rowY);
				rowY+=30;
				SLDraw.drawTextColored(canvas, "名前： ", originX, rowY, getItemColor(0));
				// choices[0] indexes the party arrays (names, hp, maxHp, poisoned) for every row
				// below, so it must stay within the party size.
				SLDraw.drawTextColored(canvas, APP.getParty().names[choices[0]], originX+72, rowY, getItemColor(0));
				rowY+=15;
				SLDraw.drawTextColored(canvas, "レベル ", originX, rowY, getItemColor(1));
				// Level is stored from 0 and shown from 1. The level and gold values use drawText,
				// so only their labels change colour when selected.
				SLDraw.drawText(canvas, String.format("%d", choices[1]+1), originX+72, rowY);
				rowY+=15;
				SLDraw.drawTextColored(canvas, "所持金 ", originX, rowY, getItemColor(2));
				SLDraw.drawText(canvas, String.format("%d", choices[2]), originX+72, rowY);
				rowY+=15;
				// Shown as dead exactly when the member's HP is 0, not from a separate flag.
				SLDraw.drawTextColored(canvas, "しに:"+(APP.getParty().hp[choices[0]]==0?"○":"×"), originX, rowY, getItemColor(3));
				rowY+=15;
				SLDraw.drawTextColored(canvas, "どく:"+((APP.getParty().poisoned[choices[0]])?"○":"×"), originX,rowY, getItemColor(4));
				rowY+=15;
				String HPLine="HP:"+String.format("%d", APP.getParty().hp[choices[0]]);
				SLDraw.drawTextColored(canvas, HPLine+"/"+String.format("%d", APP.getParty().maxHp[choices[0]]), originX,rowY, getItemColor(5));
				rowY+=15;
				SLDraw.drawTextColored(canvas, "道具", originX,rowY, normalColor);
				rowY+=15;
				// Each slot passes its index and row position to GameSys.setFlags before drawing.
				// A choices value of 0 means an empty slot shown as なし; any other value indexes
				// the game state's item table.
				for(index=0;index<10;index++){
					GameSys.setFlags(index, originX+24, rowY);
					if(choices[index+6]!=0){
						SLDraw.drawTextColored(canvas, APP.getGameState().items[choices[index+6]].name, originX+48, rowY, getItemColor(index+6));
						rowY+=15;
					}else{
						SLDraw.drawTextColored(canvas, "なし", originX+48, rowY, getItemColor(index+6));
						rowY+=15;
					}
				}
				break;
		}
	}
	/**
	 * Draws the shortcut list at x 30, rows 18 apart from 25+topOffset. On the drawDebugMenu path
	 * state[0] is 20, so the guard below passes.
	 */
	public void drawMiscCommands(SLCanvas canvas){
		String[] itemNames = {
			"レベル最大",				//item 0
			"ゴールド最大",			//item 1
			"全アイテムを預ける",		//item 2
			"中断セーブ(タイトルバック無し)",		//item 3
			"中断ロード(危険)",		//item 4
			"洞窟を明るくする",		//item 5
			"壁抜けモード(NPCも壁抜けします)",		//item 6
			"エンカウント無し(イベント戦は発生)",//item 7
			"パーティ人数:",		//item 8
			"ルーラ全解放&キメラの翼入手",//item 9
			"船を解禁",				//item10
			"ふくびきけん補充",		//item11
			"紋章コンプリート",		//item12
			"シドーを倒したことにする(エラー落ち注意)",	//item13
			"戻る",				//item14
		};
		// Index 0 is shown when a toggle is on, 1 when it is off.
		String[] onoff={":起動中",":停止中"};
		//パーティ人数候補
		String[] memberNumberNames = {
			"1(ローレシアのみ)",
			"2(ﾛｰﾚｼｱ/ｻﾏﾙﾄﾘｱ)",
			"2(ﾛｰﾚｼｱ/ﾑｰﾝﾌﾞﾙｸ)",
			"3(全員)",
		};
		if(state[0]!=0){
			rowY=(int) (25+APP.getDebugSettings().topOffset);
			SLDraw.drawTextColored(canvas, "***便利コマンド***",0,rowY,normalColor);
			rowY+=18;
			SLDraw.drawTextColored(canvas, itemNames[0],30,rowY, getItemColor(0));
			rowY+=18;
			SLDraw.drawTextColored(canvas, itemNames[1],30,rowY,getItemColor(1));
			rowY+=18;
			SLDraw.drawTextColored(canvas,itemNames[2],30,rowY,getItemColor(2));
			rowY+=18;
			SLDraw.drawTextColored(canvas,itemNames[3],30,rowY,getItemColor(3));
			rowY+=18;
			SLDraw.drawTextColored(canvas,itemNames[4],30,rowY,getItemColor(4));
			rowY+=18;
			// Entry 5 is not drawn: rows jump from index 4 to 6, and every row keeps its array
			// index as its selection index.
			String tempStr=itemNames[6];
			tempStr+=APP.getDebugSettings().wallPassMode?onoff[0]:onoff[1];
			SLDraw.drawTextColored(canvas, tempStr,30,rowY, getItemColor(6));
			rowY+=18;
			String tempStr2=itemNames[7];
			tempStr2+=APP.getDebugSettings().noEncounter?onoff[0]:onoff[1];
			SLDraw.drawTextColored(canvas, tempStr2,30,rowY, getItemColor(7));
			rowY+=18;
			// choices[8] picks the party-size label and must stay in 0..3.
			SLDraw.drawTextColored(canvas, itemNames[8]+memberNumberNames[choices[8]],30,rowY,getItemColor(8));
			rowY+=18;
			SLDraw.drawTextColored(canvas,itemNames[9],30,rowY,getItemColor(9));
			rowY+=18;
			SLDraw.drawTextColored(canvas,itemNames[10],30,rowY,getItemColor(10));
			rowY+=18;
			SLDraw.drawTextColored(canvas,itemNames[11],30,rowY,getItemColor(11));
			rowY+=18;
			SLDraw.drawTextColored(canvas,itemNames[12],30,rowY,getItemColor(12));
			rowY+=18;
			SLDraw.drawTextColored(canvas,itemNames[13],30,rowY,getItemColor(13));
			rowY+=18;
			SLDraw.drawTextColored(canvas,itemNames[14],30,rowY,getItemColor(14));
			rowY+=18;
		}
	}
	/**
	 * Selection indices 0-2 are the function rows, 3-7 the display rows and 8 is 戻る.
	 */
	public void drawDebugCommands(SLCanvas canvas){
		String[] itemNames={
			"判定タイプ",	//item0
			"判定範囲表示",			//item1
			"一歩処理",		//item2
			"DEBUG表示[MAP]",		//item3
			"DEBUG表示[HISTORY]",	//item4
			"DEBUG表示[MESSAGE]",	//item5
			"DEBUG[FPS]",		//item6
			"DEBUG[その他]",		//item7
			"戻る",					//item8
		};
		if(state[0]!=0){
			rowY=(int) (25+APP.getDebugSettings().topOffset);
			SLDraw.drawTextColored(canvas, "***デバッグコマンド***", 0, rowY, normalColor);
			rowY+=18;
			// Notes are drawn at scale 12 and items at 14. The scale is set back to 14 before each
			// run of item rows, so the method always ends at 14.
			SLDraw.setPaintScale(12);
			SLDraw.drawTextColored(canvas, "注)開発者用に用意しているものですので", 20, rowY, normalColor);
			rowY+=13;
			SLDraw.drawTextColored(canvas, "　 使用しないでください",20,rowY,normalColor);
			rowY+=18;
			SLDraw.drawTextColored(canvas, "※機能系", 20, rowY, normalColor);
			rowY+=13;
			SLDraw.setPaintScale(14);
			// Each toggle row reads its flag from the debug settings on every draw, so the text
			// follows the current value.
			if(APP.getDebugSettings().newCollisionType){
				SLDraw.drawTextColored(canvas, itemNames[0]+":新",30,rowY,getItemColor(0));
				rowY+=18;
			}else{
				SLDraw.drawTextColored(canvas, itemNames[0]+":旧",30,rowY,getItemColor(0));
				rowY+=18;
			}
			if(APP.getDebugSettings().showCollisionArea){
				SLDraw.drawTextColored(canvas, itemNames[1]+":ON",30,rowY,getItemColor(1));
				rowY+=18;
			}else{
				SLDraw.drawTextColored(canvas, itemNames[1]+":OFF",30,rowY,getItemColor(1));
				rowY+=18;
			}
			if(APP.getDebugSettings().stepMode){
				SLDraw.drawTextColored(canvas, itemNames[2]+":未実装",30,rowY,getItemColor(2));
				rowY+=18;
			}else{
				SLDraw.drawTextColored(canvas, itemNames[2]+":未実装",30,rowY,getItemColor(2));
				rowY+=18;
			}
			rowY+=10;
			SLDraw.setPaintScale(12);
			SLDraw.drawTextColored(canvas, "※ﾃﾞﾊﾞｯｸﾞ表示系", 20, rowY, normalColor);
			rowY+=13;
			SLDraw.setPaintScale(14);
			// Row i uses label and selection index i+3, so the array length must stay at most 6 to
			// stay within itemNames; with length 5 the rows cover 3..7.
			for(int i=0;i<APP.getDebugSettings().debugDisplayModes.length;i++){
				// Mode 4 has three states: 0 off, 1 priority info, 2 collision display. Any other
				// value draws no text but still uses up the row.
				if(i==4){
					if(APP.getDebugSettings().debugDisplayModes[i]==0)SLDraw.drawTextColored(canvas, itemNames[i+3]+":OFF",30,rowY,getItemColor(i+3));
					if(APP.getDebugSettings().debugDisplayModes[i]==1)SLDraw.drawTextColored(canvas, itemNames[i+3]+":ﾌﾟﾗｲｵﾘﾃｨ情報",30,rowY,getItemColor(i+3));
					if(APP.getDebugSettings().debugDisplayModes[i]==2)SLDraw.drawTextColored(canvas, itemNames[i+3]+":ｺﾘｼﾞｮﾝ表示",30,rowY,getItemColor(i+3));
					rowY+=18;
				}else{
					// The other modes show ON for any nonzero value.
					if(APP.getDebugSettings().debugDisplayModes[i]!=0){
						SLDraw.drawTextColored(canvas, itemNames[i+3]+":ON",30,rowY,getItemColor(i+3));
						rowY+=18;
					}else{
						SLDraw.drawTextColored(canvas, itemNames[i+3]+":OFF",30,rowY,getItemColor(i+3));
						rowY+=18;
					}
				}
			}
			// 戻る keeps selection index 8 whatever the number of display rows above it.
			SLDraw.drawTextColored(canvas, itemNames[8],30,rowY,getItemColor(8));
			rowY+=18;
		}
	}
}
