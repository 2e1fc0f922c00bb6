/*
 * Runs the front-end screens (splash, main menu, settings, help, about and hall of fame) as a
 * state machine that paint advances once per frame. The static screen field picks the branch, and
 * reading GameScreen2.keyState inside that branch moves between screens. Volume, difficulty and
 * the eight hall-of-fame entries are static and shared with the rest of the game. They persist in
 * a single 75-byte record that loadScores reads or seeds and saveScores rewrites. The constructor
 * must run before paint, because it loads the images that every screen draws.
 */
package game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

//「主菜单画面」类：
public class MainCanvas{

		
	//记录名称：
	public static final String RECORD_NAME="SupperDog";
	
	//界面切换代码：
	public static final byte SCREEN_ABOUT=4;			//「关于画面」代码
	public static final byte SCREEN_HELP=3;			//「帮助画面」代码
	public static final byte SCREEN_HALL_OF_FAME=5;			//「名人堂画面」代码
	public static final byte SCREEN_MAIN_MENU=1;		//「主菜单」代码
	public static final byte SCREEN_ADD_RECORD=0;			//「添加记录画面」代码
	public static final byte SCREEN_SETTINGS=2;			//「设置画面」代码
	public static final byte SCREEN_SPLASH=99;		//「启动画面」代码
	
	private byte subFrame=0;
	
	public boolean changeCharacter=false;
	
	public boolean menuActive=true;						//显示菜单
	
	//关于菜单：
	public static String[] aboutLines=null;
	public static short aboutScroll=0;
	
	
	//名人堂：
	public static byte[] scoreKinds=new byte[8];
	public static byte[] scoreLevels=new byte[8];
	public static String[] scoreNames=new String[8];
	
	/**
	 * Parallel arrays indexed by rank from 0 to 7, read together by the hall-of-fame screen and
	 * the record codec.
	 */
	public static int[] scores=new int[8];
	static final int[] DEFAULT_SCORES=new int[]{100000,60000,50000,40000,30000,20000,15000,10000};
	static final byte[] DEFAULT_LEVELS=new byte[]{5,5,4,4,3,3,2,1};
	static final byte[] DEFAULT_KINDS=new byte[]{0,2,1,2,2,0,1,0};			//区别怪物
	/**
	 * Each name is exactly three characters, because the record stores three bytes per name.
	 */
	static final String[] DEFAULT_NAMES=new String[]{"UAA","TAA","TAA","TAA","TAZ","UAA","TAZ","UAA"};
	
	public static Vector helpLines=null;
	public static short helpScroll=0;
	
	public byte selection=0;
	
	
	
	public static String helpText=
		"【描述】\n"
		+" 《狗仔奇兵》讲述的是冲锋狗冒险探宝的历程。在这里冲锋狗要探索水果妖的水果店、树妖森林、魔鬼宝藏等等许多的神奇世界，同时还要过关斩将消灭各种妖怪，赢得高分。"
        +"  游戏场景华丽，画面精美，主角造型古怪可爱，多式多样的神秘道具给游戏带来无限乐趣，是一款休闲娱乐的佳品。\n"
		
		+"【规则】\n"
		+" 游戏试玩版共有2关，推动箱子杀死怪物，消灭每一关所有怪物即过关。各关的怪物有不同属性，要格外小心在外围游荡的幽灵。\n"
		+"关卡中隐藏了许多食物，不同的食物有不同的得分；同时每一关都设有工具箱，里面有各种辅助杀敌闯关的道具，如：\n"
		+"超速汽车：能提高行动速度，碰到怪物汽车自动消失；\n"
		+"乌龟跑车：虽然更安全，但行动速度减半，碰到怪物自动消失；\n"
		+"闪电骨头：不仅味美，而且还能带来神奇的力量，变身成超人狗冲锋无敌，遇到的怪物一律被杀死，不过时限为8秒；\n"
		+"还有火星飞碟，无敌神狗等等一系列丰富有趣的道具等待发现。\n" 
		+"【操作】\n"
		+"    数字键2/8/4/6或方向键上/下/左/右移动主角；数字键5放下推动箱子/打破箱子。游戏中按左软键进入菜单;左软键和确认键确认选项,右软键返回。\n"; 

	public byte frameCounter=0;				//画面帧计数
	
		
	public static Image arrowImage=null;							//箭头
	public static Image spareImage=null;
	
	public static Image fontImage=null;							//字符字库
	public static Image flagImage=null;							//旗帜菜单
	public static Image titleFontImage=null;							//标题字库
	
	/**
	 * Horizontal advance in pixels for each glyph of fontImage, indexed by character code minus
	 * 32.
	 */
	static final int[] FONT_WIDTHS={
		4,5,5,7,7,8,7,4,5,5,7,7,4,5,3,6,7,4,7,7,7,7,7,7,7,7,3,4,7,5,7,6,8,7,7,7,
		7,7,7,7,7,5,6,7,7,7,7,7,7,7,7,7,7,7,7,7,7,
		7,7,7,4,6,4,7,8,4,7,7,7,7,7,6,7,7,3,4,7,3,7,7,7,7,7,7,7,5,7,7,7,7,7,7,5,8,5,6,8
	};												//字符字库宽度

	public Image splashImage=null;
	public Image demoImage=null;
	public Image menuImages[]=new Image[10];
	
	static Image[] spareImages=new Image[10];
	
	//设置画面中需依次按下的按键序列
	static final int[] CHEAT_KEYS=new int[]{65536,16384,4096,4096};

	/**
	 * Passed with titleFontImage to GameScreen2.drawText for every screen heading.
	 */
	public static String titleChars="音量设置帮助难度游戏速按键开始继续任意返回菜单退出关是否名人堂于"; 
	
	/**
	 * Reads record 1 as 8 entries of 9 bytes (4 score, 3 name, 1 level, 1 kind), followed by
	 * difficulty, volume and displayMode. With no record, it loads the defaults and writes them so
	 * that record 1 exists for saveScores.
	 */
	public static void loadScores(){
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore(RECORD_NAME,true);
			if (rs.getNumRecords()>0){
				byte[] tmpList=rs.getRecord(1);
				int num=0;
				for (int t=0;t<8;t++){
					// Reassembles the score from four little-endian bytes; for example, bytes A0
					// 86 01 00 give 0x000186A0, which is 100000. The masks stop sign extension of
					// the upper bytes.
					scores[t]=(tmpList[num] & 0x000000FF)|
						((tmpList[num+1]<<8) & 0x0000FF00)|
						((tmpList[num+2]<<16) & 0x00FF0000)|
						((tmpList[num+3]<<24) & 0xFF000000);
					num+=4;
					// The name is rebuilt from three raw bytes, so only the low byte of each
					// character survives the round trip.
					scoreNames[t]=new String(tmpList,num,3);
					num+=3;
					scoreLevels[t]=(byte)(tmpList[num] & 0xFF);
					num++;
					scoreKinds[t]=(byte)(tmpList[num] & 0xFF);
					num++;
				}
				// These three settings occupy bytes 72, 73 and 74, right after the 72 bytes of
				// entries.
				difficulty=tmpList[num];num++;
				volume=tmpList[num];num++;
				displayMode=tmpList[num];num++;
			}else{
				for(int m=0;m<8;m++){
					scores[m]=DEFAULT_SCORES[m];
					scoreLevels[m]=DEFAULT_LEVELS[m];
					scoreNames[m]=DEFAULT_NAMES[m];
					scoreKinds[m]=DEFAULT_KINDS[m];
				}
				difficulty=1;
				volume=3;
				displayMode=1;
				//记录游戏信息：
					byte[] tmpList=new byte[75];
					int num=0;
					for (int t=0;t<8;t++){
					//整型分解
						tmpList[num]=(byte)(scores[t] & 0xFF);
						tmpList[num+1]=(byte)((scores[t]>>8) & 0xFF);	tmpList[num+2]=(byte)((scores[t]>>16) & 0xFF);	tmpList[num+3]=(byte)((scores[t]>>24) & 0xFF);
						num+=4;
					//记录名称：
						tmpList[num]=(byte)(scoreNames[t].charAt(0))	;
						tmpList[num+1]=(byte)(scoreNames[t].charAt(1))	;tmpList[num+2]=(byte)(scoreNames[t].charAt(2));
						num+=3;
					//等级记录：
						tmpList[num]=(byte)scoreLevels[t];
						num++;
					//字符记录：
						tmpList[num]=(byte)scoreKinds[t];
						num++;
				  }
						//难度、音量、显示设置
					tmpList[num]=(byte)difficulty;num++;
					tmpList[num]=(byte)volume;num++;
					tmpList[num]=(byte)displayMode;num++;
									
					rs.addRecord(tmpList, 0, tmpList.length); 					
					}
			rs.closeRecordStore();
		  }catch (Exception e){
			  	// Any read or parse failure deletes the whole store, so the next load starts again
			  	// from defaults.
			  	if (rs!=null){
		        	try{
		          		rs.closeRecordStore();
		          		RecordStore.deleteRecordStore(RECORD_NAME);
		        	} catch (Exception err){}
		    	}
			// Only the table is reset here; difficulty, volume and displayMode keep whatever they
			// held before the failure.
			for(int m=0;m<8;m++){
				scores[m]=DEFAULT_SCORES[m];
				scoreLevels[m]=DEFAULT_LEVELS[m];
				scoreNames[m]=DEFAULT_NAMES[m];
				scoreKinds[m]=DEFAULT_KINDS[m];
			}  
		}
	}
	
	//Save : Grade & User Message
	public static void saveScores(){
		try{
			RecordStore rs = RecordStore.openRecordStore(RECORD_NAME,true);  //打开，没有则创建	
			byte[] tmpList=new byte[75];
				int num=0;
				for (int t=0;t<8;t++){					
				//整型分解
					tmpList[num]=(byte)(scores[t] & 0xFF);
					tmpList[num+1]=(byte)((scores[t]>>8) & 0xFF);	tmpList[num+2]=(byte)((scores[t]>>16) & 0xFF);	tmpList[num+3]=(byte)((scores[t]>>24) & 0xFF);
					num+=4;
					
				//记录名称：
					tmpList[num]=(byte)(scoreNames[t].charAt(0));			
					tmpList[num+1]=(byte)(scoreNames[t].charAt(1));			
					tmpList[num+2]=(byte)(scoreNames[t].charAt(2));
					num+=3;
	
					//等级记录：
					tmpList[num]=(byte)scoreLevels[t];
					num++;
	
				//字符记录：
					tmpList[num]=(byte)scoreKinds[t];
					num++;
			  }
					//难度、音量、显示设置
				tmpList[num]=(byte)difficulty;num++;
				tmpList[num]=(byte)volume;num++;
				tmpList[num]=(byte)displayMode;num++;			
				
				// Overwrites record 1 when it exists; otherwise adds it, which makes it record 1
				// in a fresh store.
				if (rs.getNumRecords()>0){
		    		rs.setRecord(1, tmpList,0, tmpList.length);
		    	}else{
		    		rs.addRecord(tmpList, 0, tmpList.length);
		    	}
				rs.closeRecordStore();
			}
		catch (Exception e){
		}
	}
	
	/**
	 * A failed image load is swallowed, so that image and every image after it in this block stay
	 * null.
	 */
	public MainCanvas(){
		try{
			titleFontImage=Image.createImage("/t0.png");
			fontImage=Image.createImage("/t1.png");
			flagImage=Image.createImage("/flag.png");
			arrowImage=Image.createImage("/arraw.png");
		
			splashImage=Image.createImage("/splash.png");
			demoImage=Image.createImage("/demo.png");
			for(int j=0;j<menuImages.length;j++){
				menuImages[j]=Image.createImage("/m"+j+".png");
			}
		}catch(IOException ex){}
		// Scores and settings are ready before the first paint.
		loadScores();
	}
	
	/**
	 * Clears the 176x208 screen to black and draws gray rules at y=25 and y=196 around the header
	 * and footer. Frame type 2 draws flags in both bottom corners; any other type draws only the
	 * right one.
	 */
	public static void drawFrame(Graphics g,int frameType){
		g.setClip(0,0,176,208);
		g.setColor(0x000000);g.fillRect(0,0,176,208);
		g.setColor(0x000000);g.fillRect(0,0,176,25);g.fillRect(0,197,176,11);			//菜单框
		g.setColor(0x666666);g.drawLine(0,25,176,25);g.drawLine(0,196,176,196);
		if (frameType==2){
			GameScreen2.drawImageClipped(g, flagImage, 164,197,12,0,12,11);
			GameScreen2.drawImageClipped(g, flagImage, 0,197,0,0,12,11);
		}else{
			GameScreen2.drawImageClipped(g, flagImage, 164,197,12,0,12,11);
		}
	}
	
	/**
	 * Draws the lines that helpLines holds from helpScroll onward, so the help branch of the main
	 * menu must fill helpLines first.
	 */
	public static void drawHelp(Graphics g){
		GameScreen2.drawText(g, 76,6,"帮助",titleChars,titleFontImage);
		g.setClip(0,0,176,208);
		// For example, a 16-pixel font gives 160/16 = 10 visible lines.
		int pageLines = 160 / g.getFont().getHeight();
		g.setColor(0xffffff);
		for (int i = helpScroll; i < helpScroll + pageLines && i < helpLines.size(); i++)
			g.drawString((String)helpLines.elementAt(i), 5, 30 + g.getFont().getHeight()*(i - helpScroll) + 4, 0);
		//箭头提示
		if (helpLines.size() - helpScroll > pageLines){
			// Down marker, shown only while lines remain below the page.
			g.drawLine(170, 188,166, 184);
			g.drawLine(170, 184,170, 188);
			g.drawLine(171, 184,171, 188);
			g.drawLine(171, 188,175, 184);
		}
		// Up marker, shown once the view has scrolled.
		if (helpScroll > 0){
			g.drawLine(170, 26,166, 30);
			g.drawLine(171, 26,171, 31);
			g.drawLine(170, 26,170, 31);
			g.drawLine(171, 26,175, 30);
		}
		//处理按键情况
		if ((GameScreen2.keyState & 0x201L)!=0){
			// Scrolling stays between 0 and size minus pageLines, one line per frame while the key
			// bit is held.
			if (helpScroll > 0) helpScroll--;
		}
		else if ((GameScreen2.keyState & 0x8002L)!=0){
			if (helpScroll < helpLines.size() - pageLines) helpScroll++;
		}
	}
	
	/**
	 * Draws with the bitmap font: character code minus 32 selects a 12-pixel-tall row of
	 * fontImage. For example, '*' (42) gives row 10 at y offset 120 and an advance of 7.
	 */
	public static void drawText(Graphics g,String str,int x,int y){
		for(int i=0;i<str.length();i++){
			int t=str.charAt(i);
			int u=t-32;
			GameScreen2.drawImageClipped(g, fontImage, x, y, 0,u*12,8,12);
			x+=FONT_WIDTHS[u];
		}
	}
	
	/**
	 * Draws the volume bars and difficulty stars with an arrow pair on the selected row, then
	 * applies one key action per frame.
	 */
	public void drawSettings(Graphics g){
		GameScreen2.drawText(g, 35,60,"音量",titleChars,titleFontImage);
		
		g.setClip(0,0,176,208);
		int startY=55,startX=80;
		for(int i=0;i<5;i++){
			g.setColor(0xffffff);
			g.drawRect(startX+i*10,startY,8,20);
			// Volume fills that many of the five bars, so 3 lights the first three.
			if(i<volume){
				g.setColor(0x2200ff);
				g.fillRect(startX+i*10+1,startY+1,7,19);
			}
		}
		GameScreen2.drawText(g, 35,120,"难度",titleChars,titleFontImage);
		// One star per difficulty level, spaced 10 pixels apart.
		for(int i=0;i<difficulty;i++){
			drawText(g,"*",80+10*i,120);
		}
		if(selection==0){
			GameScreen2.drawImageClipped(g, arrowImage,20,60,0,0,7,11);
			GameScreen2.drawImageClipped(g, arrowImage,149,60,7,0,7,11);
		}else{
			GameScreen2.drawImageClipped(g, arrowImage,20,120,0,0,7,11);
			GameScreen2.drawImageClipped(g, arrowImage,149,120,7,0,7,11);
		}
		//=============================================================================================
		//处理按键情况
		if ((GameScreen2.keyState & 0x201L)!=0){
			// Only two rows: 0 for volume and 1 for difficulty.
			if(selection>0) selection--;//第一个选项
		}else if ((GameScreen2.keyState & 0x8002L)!=0){
			if(selection<1) selection++;
		}else if ((GameScreen2.keyState & 0x804L)!=0){
			if(selection==0){
				// The limits keep volume in 0..5 and difficulty in 1..3.
				if(volume>0) volume--;
			}else{
				if(difficulty>1) difficulty--;
			}
		}else if ((GameScreen2.keyState & 0x2008L)!=0){
			if(selection==0){
				if(volume<5) volume++;
			}else{
				if(difficulty<3) difficulty++;
			}
		}
		
	}
	
	private byte menuMoveFrames=0;
	private int cheatStep=0;					//连续按键标志		
	/**
	 * Called once per frame; it draws the current screen and handles the keys for that screen.
	 */
	public void paint(Graphics g){   
		// The counter runs from 0 to 127 and then restarts at 0, staying inside the byte range.
		if(frameCounter++>=127) frameCounter=0;
		//界面切换：
		switch(screen){
			case SCREEN_SPLASH:{
				g.setClip(0,0,176,208);
				// The demo overlay shows while frameCounter%6 is 3, 4 or 5, so it blinks three
				// frames on and three off.
				g.drawImage(splashImage,0,0,0);
				if(frameCounter%6>2)
					g.drawImage(demoImage,0,0,0);
				GameScreen2.drawText(g, 45, 180,"按任意键开始",titleChars,titleFontImage);
				// Any key bit at all leaves the splash screen.
				if (GameScreen2.keyState!=0) screen=SCREEN_MAIN_MENU;
				break;
			}
			//「主菜单》画面：
			case SCREEN_MAIN_MENU:{
				g.setClip(0,0,176,208);
				GameScreen2.drawImageClipped(g, menuImages[0],0,0,0,0,176,208);
				if(frameCounter%6>2)
					g.drawImage(demoImage,0,0,0);
				// The marker sits 33 pixels lower for each item, so item 5 is at y=171.
				GameScreen2.drawImageClipped(g,menuImages[1],31,6+33*selection,0,0,16,16);
				//=========================================================================================
				if ((GameScreen2.keyState & 0x201L)!=0){
					menuMoveFrames=4;
					selection--;
					// The six items wrap from 0 back to 5 and from 5 forward to 0.
					if(selection==-1) selection=5;
				}else if ((GameScreen2.keyState & 0x8002L)!=0){
					menuMoveFrames=4;
					selection++;
					selection=(byte)(selection%6);
				}else if ((GameScreen2.keyState & 0x101010L)!=0){		//确认（中间键）
					switch(selection){
						case 0:{
							// Clearing menuActive hands control away from this canvas; item 5 does
							// the same after also setting changeCharacter.
							menuActive=false;		//显示游戏
							break;
						}case 1:{				//「设置」
							screen=SCREEN_SETTINGS;
							selection=0;
							// Entering settings restarts the key-sequence detector and any flash.
							cheatStep=0;lastCheatTime=0;flashFrames=0;
							break;
						}
						case 2:{				//「帮助」
							helpScroll=0;int k = 0;
							helpLines= new Vector(30, 2);			//初始容量30，每次增加2
							// Wraps helpText into lines under 162 pixels wide. A line ends when
							// adding character i reaches that width, at a newline, or at the last
							// character; the text before i is stored.
							for (int i = 0; i < helpText.length(); i ++){
							char c = helpText.charAt(i);
							if (g.getFont().stringWidth(helpText.substring(k, i + 1)) >=162
					             	|| i == helpText.length() - 1 || c == '\n'){
								// After a width break, character i starts the next line; after a
								// newline, the newline itself is skipped.
								helpLines.addElement(helpText.substring(k, i));
					              	//换行符不计入下一行，起点跳过它
								if (c == '\n')
									k = i + 1;
								else
									k = i;
							}
						}
						screen=SCREEN_HELP;           
						break;
			          	}
			          	case 3:{				//名人堂画面
			          		screen=SCREEN_HALL_OF_FAME;
			          		// -1 matches no row, so no entry blinks when the screen is opened from
			          		// the menu.
			          		newEntryIndex=-1;
			          		break;
			          	}
			          	case 4:{				//关于
			          		screen=SCREEN_ABOUT;
			          		aboutScroll=0;
			          		aboutLines=new String[]{	
			          				"狗仔奇兵(试玩版)","",
									"示例科技","有限责任公司","",
									"开发组","","项目经理","张三","",
									"监制","李四","",
									"策划","王五","",
									"程序","赵六","",
									"美术设计","孙七","",
									"示例科技为您带来","更多无线娱乐产品","http://www.studio",".example","","", 
									"示例科技","荣誉出品","","","","",""};
							break;
						}
			          	case 5:{					//换角色
			          		this.changeCharacter=true;menuActive=false;
			          		break;
			          	}
						default:break;
					}
					
				}
				GameScreen2.drawImageClipped(g, flagImage, 0,197,0,0,12,11);
			break;
			}
			case SCREEN_SETTINGS:{		//设置画面
				drawFrame(g,1);
				GameScreen2.drawText(g, 76,6,"设置",titleChars,titleFontImage);
				// After a toggle, flashFrames counts down from 10; each odd value blacks out the
				// whole frame, giving five blank frames that alternate with normal ones.
				if(flashFrames>0) flashFrames--;
				if(flashFrames%2==1){						//闪烁提示：奇数帧整屏涂黑
					g.setColor(0,0,0);g.setClip(0,0,176,208);g.fillRect(0,0,176,208);
					break;
				}
				// Each element of CHEAT_KEYS must be matched in order, each within 1000 ms of the
				// previous match, or the step count falls back to 0.
				if((GameScreen2.keyState & CHEAT_KEYS[cheatStep])!=0){
					cheatStep++;lastCheatTime=System.currentTimeMillis();
				}else if((System.currentTimeMillis()-lastCheatTime)>1000) cheatStep=0;
				// All four steps matched flip GameScreen2.cheatMode and start the flash.
				if(cheatStep==4){
					GameScreen2.cheatMode=(!GameScreen2.cheatMode);
					cheatStep=0; flashFrames=10;
				}
				//======================
				drawSettings(g);
				// Settings are saved only when leaving this screen through the 0x20 key bit.
				if ((GameScreen2.keyState & 0x20L)!=0){
					screen=SCREEN_MAIN_MENU;selection=0;
					saveScores();
				}
				break;
			}
			case SCREEN_HELP:{		//帮助
				drawFrame(g,1);
				drawHelp(g);
				if ((GameScreen2.keyState & 0x20L)!=0){screen=SCREEN_MAIN_MENU;selection=0;}
				break;				
			}
			//显示关于画面：
			case SCREEN_ABOUT:{
				drawFrame(g,1);
				GameScreen2.drawText(g, 76,6,"关于",titleChars,titleFontImage);
				// Row pitch m3 is the font height plus 4. The first line index starts 5 rows below
				// zero, so the credits begin below blank rows. For example, with a 16-pixel font,
				// m3=20 and display=8, and at aboutScroll 0 the first five rows draw nothing.
				int m3 = g.getFont().getHeight()+ 4,
					n3 = aboutScroll / m3-5,
					display = 167 / m3;        
				g.setClip(0,25, 176, 197);
				for (int m2 = 0; m2 < display; m2++){
					int n2 = 30+ (m2 * m3) + ( 11- aboutScroll % m3);
					// Rows outside the 35..175 band are drawn gray so the text dims near the
					// edges.
					if (n2 >= 35 && n2 <= 175) {
						g.setColor(0xffffff);
					}else{
						g.setColor(0x808080);
					}
					if (n3 >= 0){
						// The index wraps, so the credits scroll in an endless loop.
						n3 %= aboutLines.length;
						g.drawString(aboutLines[n3],(176 - g.getFont().stringWidth(aboutLines[n3])) >> 1, n2, 0);
					}
					n3++;
				}
									
				if ((GameScreen2.keyState & 0x20L)!=0){
					aboutLines = null;screen=SCREEN_MAIN_MENU;selection=0;    
				}
				// The text rises one pixel per frame, since row positions use aboutScroll%m3.
				aboutScroll++;
				break;
			}
			//显示名人堂画面：
			case SCREEN_HALL_OF_FAME :{   
				drawFrame(g,1);
				g.setClip(0,0,176,180);
				int m = 16;
				// Rows slide up 2 pixels per frame from 100 pixels lower until they settle at 51
				// (16 plus 35) once hallFrame reaches 50.
				m+=(100-hallFrame*2);
				if(m<16) m=16;
				GameScreen2.drawText(g, 69,6,"名人堂",titleChars,titleFontImage);
				m+=35;
				g.setColor(0xffffff);
				g.setClip(0,0,176,208);
				
				// Rows stop once their y reaches 160, so fewer rows appear while the table is
				// still sliding in.
				for (int l=0;l<10&&m<160;m+=16,l++){
					String scoreText="";
					int sc3=scores[l],x2=30;
					
					// Builds six digits with leading zeros; for example, 15000 becomes "015000".
					// Only the low six digits of larger scores are shown.
					for (int i3=0;i3<6;i3++){
						scoreText=(sc3%10)+scoreText;
						sc3=sc3/10;
					}				
					// The newly added entry is drawn only on even frames, so it blinks; every
					// other row is always drawn.
					if ((l==newEntryIndex&&hallFrame%2==0)||l!=newEntryIndex){
						String lv1="lv"+scoreLevels[l];
						
						drawText(g,""+scoreNames[l],x2,m);				//名字前
						x2+=30;
						drawText(g,lv1,x2,m);
						x2+=30;			
						drawText(g,scoreText,x2,m);
					}
				}         
				// hallFrame drives both the slide-in and the blink, and leaving this screen resets
				// it.
				hallFrame++;
				if ((GameScreen2.keyState & 0x20L)!=0){
					screen=SCREEN_MAIN_MENU;selection=0;hallFrame=0;
				}
				break;				
			}
			default:break;
	    }
		
	} 
	
	/**
	 * Time of the last matched key in the settings sequence, used for the 1000 ms timeout.
	 */
	private long lastCheatTime=0;

	/**
	 * Starts on the splash screen; paint switches on this value every frame.
	 */
	public static byte screen=SCREEN_SPLASH;			//99是启动画面     1是进主界面
	public static short hallFrame=0;			//名人堂显示帧数
	/**
	 * The valid range is 0..5, as enforced in drawSettings.
	 */
	public static byte volume=3;				//音量设置
	/**
	 * The settings screen keeps this in 1..3; loadScores seeds 1 into a fresh record.
	 */
	public static byte difficulty=2;				//难度设置
	
	public static byte displayMode=1;
	private byte flashFrames=0;			//闪烁帧数
	
	/**
	 * Rank of the entry to blink on the hall-of-fame screen, or -1 for none.
	 */
	public static byte newEntryIndex=-1;			//当前添加用户在名人堂的位置
	
}
