import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

/**
 * Three-channel serial controller. Each row has an enable box, a value slider, step buttons and
 * lower/upper limits. Outgoing text is queued in usbBuff and written to the port in 64-character
 * chunks every 20 ms.
 */
public class Proc_3Ch_Controller_00 extends PApplet {

PImage img;

Serial usbPort;

int BB = 0xFF;      // BLue
int BG = 0xFF;      // Green
int BR = 0xFF;      // Red

int Ch_Cnt = 0;     // Channel Count
int comFlag = 0;
int comListLength = 0;
String comName = "";
int comPnt = 0;
String CopyData = "";
String CR = "\r\n";
String data = "";
boolean data_loaded = false;
boolean DFU = false;

int drawFlag = 1;
int Freq = 50;

String Help$ = "";
String HelpLast$ = "";

int index = 0;
int interval = 20;

/**
 * The slider's screen range is 656 - 259 = 397 px. readXSlider maps it onto LL..UL; setXSlider
 * maps back using 655.
 */
int JoyX0 = 259;    // Slider X0 Value (Left)
int JoyX1 = 656;    // Slider X1 value (Right)

int keyDwn = 0;
boolean keySHIFT = false;

int LastVal;

// Ascii DEC
int LF = 10;       // Line Feed, end delimiter

boolean Loaded = false;
int mDwn = 0;
int mB;
int mON;
int mX;
int mXD;
int mY;
int memState;
String msgCh = "0";
String msgCOM = "None";
String msgRx = "";
String msgTx = "";

boolean msRun = false;
int msTimer = 0;

int mXL;
int mYL;

int nextUsbMs = 0;
int nextMillis = 0;

String Released$ = "09/07/2021";
String Rx$ = "";

int servoLast = 0;
/**
 * Right-click on the Min field resets the lower limit to this value.
 */
int servoLL = 50;
int servoOE = 1;    // Servo Output Enabled/Disabled
int servoTgt = 0;
/**
 * Right-click on the Max field resets the upper limit to this value.
 */
int servoUL = 600;

int sliderDwn = 0;
int speedTQ = 0;

// Text Colours
int TB = 0;     // Blue
int TG = 0;     // Green
int TR = 0;     // Red

String usbBuff = "";
int usbLen = 0;
String usbMsg = "";
int usbInt = 20;
/**
 * At most this many characters are written per usbInt tick. A 150-character buffer goes out as
 * 64, 64 and 22 over three ticks.
 */
int usbPW = 64;   // USB packet width
    
boolean[] Ch_En = new boolean[4];

// Arrays, Joystick x keypress

int[] JoyXval = new int[4];

// Arrays, Servo Values

int[] servoVal = new int[4];
int[] servoVLL = new int[4];
int[] servoVUL = new int[4];         // Upper Limit

public void setup() {

  mON = 0;
  
  ClearChEn(); // initializes ChEn[]
 
  img = loadImage("3-Channel Controller.png");
 
  textSize(13);

  LoadDefArrays();                // initializes servoVal[] etc
  setXSlider();
 
  getCOMPort();
  
  println("Ready!");
  sendExpRq();                    // Get external data

  Loaded = true;
} // setup()


//************************************************************** HEARTBEAT ******************************************************
public void draw() {
    
  // While the ms timer runs, the screen is redrawn on every frame.
  if(msRun)drawFlag = 1;
  
  if(drawFlag > 0){ 
    background(img);
    drawServoVal();
    drawLLMsg();
    drawULMsg();
    drawJoyX();
    drawCOMMsg();
    drawRxMsg(); 
    drawTxMsg();
    drawHelp();
    drawFlag = 0;
  }
  
  if(mON > 0){
    drawMouseXY();
  }

  // Fixed-cadence tick: step forward by one interval. If more than one interval behind, resync to
  // now + interval instead of bursting. Example: next 100, now 150 gives 120 < 150, so next
  // becomes 170.
  if(millis() >= nextUsbMs){
    nextUsbMs += usbInt;
    if(nextUsbMs < millis()){
      nextUsbMs = millis() + usbInt;
    }
    
    if (comFlag > 0){
      usbPortOp();
    }
    else {
      // With no open port, anything queued is discarded.
      usbBuff = "";
    }

  } //usbInt
  
  if(millis() >= nextMillis){
    nextMillis += interval;
    if(nextMillis < millis()){
      nextMillis = millis() + interval;
    }
    
    // Auto-repeat for held buttons. The first repeat comes after the press delay set in
    // mousePressed, then every 5 ticks (5 × 20 = 100 ms).
    if(mDwn >0){
      mDwn--;
      if(mDwn < 1){
        mDwn = 5; //100mS
        mouseDown();
      }
    }
  } // 20mS ***************************************************************************** MAIN TIMER LOOP ENDS **************************************** 
} //draw()


//********************************************************** KEYBOARD INPUT *****************************************************
public void keyPressed() {
  
  keyDwn = 1;  // key Down
  
  if(keyCode == SHIFT){
    keySHIFT = true;
  }
  
  // LEFT ARROW?
  
  if(keyCode == LEFT){
    decActiveSliders();
  }

  // RIGHT ARROW?

  if(keyCode == RIGHT){
    incActiveSliders();
  }
  
}
    
// ********************************************************** KEY IS RELEASED *************************************************
public void keyReleased() {

  keyDwn = 0;
  // Any key release clears SHIFT, so the 5-step mode only lasts while no other key goes up.
  keySHIFT = false;

}

//************************************************* MOUSE IS DRAGGED ****************************************************
public void mouseDragged() {
  
  mX = mouseX;
  mY = mouseY;
  
  // Any drag left of x = 780 cancels auto-repeat.
  if(mX < 780) mDwn = 0;
  
 // Dragging slider?
 if(sliderDwn > 0){
  readXSlider(servoTgt);
 }
    
} //mouseDragged()

//********************************************************** mouseDown() *****************************************************
public void mouseDown(){
    
  // No button repeats while the slider is being dragged.
  if(sliderDwn == 1)return;
  
  // mY within  row range?
  if(mY >= 51 && mY <= 156){
    
    // Ch Enabled?
    if(mX < 61){
      SetChEn();
      // Copying the enable state is one-shot; it does not auto-repeat.
      mDwn = 0;
    }

    // Servo Value minus?    ( Same as Arrow-Left )
    if(mX >= 226 && mX < 243){      // Decrement one or five
      decXSlider();
    } 

    // Servo Value plus?    ( Same as Arrow-Right )
    if(mX > 672 && mX <= 687){      // Up
      incXSlider();
    }

    // Min Value minus?  
    if(mX > 139 && mX < 155){      // Down
      setLLValDwn();
    }

    // Min Value plus?  
    if(mX > 207 && mX < 223){      //Up
      setLLValUp();
    }

    // Max Value minus?  
    if(mX > 693 && mX < 709){      // Down
      setULValDwn();
    }

    // Max Value plus?  
    if(mX > 761 && mX < 777){      // Up
      setULValUp();
    }

 
  }
  
  
} // mouseDown()

//********************************************************** MOUSE IS MOVED ****************************************************
public void mouseMoved() {
  
  mX = mouseX;
  mY = mouseY;
  
  Help_Message();
  
  if(mON > 0) drawFlag = 1;
  
}

//********************************************************** MOUSE IS CLICKED ****************************************************
public void mousePressed() {
  
  mX = mouseX;
  mY = mouseY;
  mB = mouseButton;
  
  // 25 ticks × 20 ms = 500 ms before mouseDown starts repeating.
  mDwn = 25; // *20 = 500mS
  cursor(HAND);
  
  // mON?
  if(mX < 50 && mY < 50){
    if(mON < 1){
      mON = 1;
        }
    else {
      mON = 0;
      // Turning mON off forces a redraw to erase the crosshair overlay.
      drawFlag = 1;
    }
  }

  // RESET?
  if(mY >= 8 && mY <= 42  &&  mX > 701 && mX < 772){
    sendRESET();
  }
 
  // mY within data row range?
  if(mY >= 46 && mY <= 156){
    // The 110 px band splits into rows of 36 px. Example: mY = 100 gives 54*3/108 = 1. mY 154..156
    // gives 3, so it is clamped.
    servoTgt = (mY-46)*3/108;     // Find clicked Channel
    if(servoTgt > 2) servoTgt = 2; // clamp to last channel
    
    //Ch_En?
    if(mX < 61){
      toggleChEn();
      // Holding the enable box for 50 ticks (1 s) reaches mouseDown, which copies this channel's
      // enable state to all channels.
      mDwn = 50;
        }

    // Min Value minus?  
    if(mX > 139 && mX < 155){      // Down
      setLLValDwn();
    }

    // Min Value plus?  
    if(mX > 207 && mX < 223){      //Up
      setLLValUp();
    }

    // Servo Value minus?
    if(mX >= 226 && mX < 243){      // One or five
      decXSlider();
    } 

    // Servo Value plus?
    if(mX > 672 && mX <= 687){      // Up
      incXSlider();
    }

    // Servo Value Direct Entry?
    if(mX >= 243 && mX <= 672){    
      sliderDwn = 1;                // engaged
      // Keeps the grab offset so the slider does not jump to the cursor. Example: slider at 400,
      // click at 410 gives mXD = 10; dragging to 450 puts the slider at 440.
      mXD = mX - JoyXval[servoTgt]; // difference applied when dragging
      readXSlider(servoTgt);        // JoyXVal, ServoVal, Send
    } 

    // Max Value minus?  
    if(mX > 693 && mX < 709){      // Down
      setULValDwn();
    }

    // Max Value plus?  
    if(mX > 761 && mX < 777){      // Up
      setULValUp();
    }
    
    // Min - Store slider value?
    if(mX > 160 && mX < 200){     
      setLL();
    } 

    // Max - Store slider value?
    if(mX > 720 && mX < 755){ 
      setUL();
    }

   } // data row range
    
   // mXY within COM Port Button?
    
   if( mX > 104 && mX < 180 &&
       mY > 170 && mY < 198   ){
     if(mouseButton == LEFT){
        // Each left click moves on to the next port in Serial.list(), wrapping at the end.
        getCOMPort();
     }
     else if(mouseButton == RIGHT) {
        closeCOMPort();
     }
   }

   // mXY within request button?
    if(mX >= 710 && mX <= 806 &&
      mY >= 696 && mY <= 722   ){
      sendExpRq();
    }
  
} // mousePressed()

//********************************************************** MOUSE UP ****************************************************
public void mouseReleased() {
  
  mX = mouseX;
  mY = mouseY;
  
  cursor(ARROW);
  mDwn = 0;
  sliderDwn = 0;
  
  // Display Timer Running?
  if(DFU){
    // Set when toggleMsTimer runs; redraws once more after the timer stops forcing frames.
    drawFlag = 1; // first time + again
    Help_Message();
    DFU = false;
  }
}

//********************************************************** Serial USB Event ****************************************************  
public void serialEvent(Serial usbPort){ 
  
  // Holds off the next outgoing chunk for 10 ms after any received bytes.
  nextUsbMs = millis() + 10; // after 10 mS
  Rx$ = usbPort.readString(); 
  print(Rx$); // trace
  // Bytes build up in data until a line feed arrives; only then is the line handled. A read may
  // hold several lines: each is handled in turn, and what follows the last waits for its line feed.
  data += Rx$;
  
  int RxLF = data.indexOf(LF);
  while(RxLF >= 0){
  String zRest = data.substring(RxLF + 1);
  data = data.substring(0, RxLF + 1);
  
  // Data lines look like "#X" plus one more character, then three values, each followed by a
  // comma. X is L, R or U; substring(3) skips the prefix.
  if(data.indexOf("#")==0){

    data = trim(data);
 
    if(data.indexOf("L") == 1) {       // Start Loading Local arrays
      data= data.substring(3);
      
      for (int zS = 0; zS < 3; zS++){   // Extract LL Values
        int zI = data.indexOf(",");
        servoVLL[zS]= PApplet.parseInt(data.substring(0,zI)) ;
        data = data.substring(zI+1);
      }
      data = "";
      println("LL[] array data loaded");
      msgRx = "";
    }

    else if(data.indexOf("R") == 1) {       // Start Loading ServoVal[] array
      data= data.substring(3);
      
      for (int zS = 0; zS < 3; zS++){   // Extract V Values
        int zI = data.indexOf(",");
        servoVal[zS]= PApplet.parseInt(data.substring(0,zI)) ;
        data = data.substring(zI+1);
      }
      data = "";
      println("RV[] array data loaded");
      msgRx = "";
    }

    else if(data.indexOf("U") == 1) {       // Load UL array
      data= data.substring(3);
      
      for (int zS = 0; zS < 3; zS++){   // Extract UL Values
        int zI = data.indexOf(",");
        servoVUL[zS]= PApplet.parseInt(data.substring(0,zI)) ;
        data = data.substring(zI+1);
      }
      
      data = "";
      
     //******* Data loaded 
      println("UL[] array data loaded");
      data_loaded = true;
      
      ClearChEn(); // initializes ChEn[]
      servoOE = 1;
      setXSlider();

      msgRx = "Ready";
    
    } // Last block ("U")

    else { msgRx = "ERROR - loading data";}

  } // if"#"

  else {
    // Any other line is shown as status, cut to 20 characters.
    msgRx = data;
    if(data.length()>20) msgRx = data.substring(0,20); 
  }
  
  // The line is cleared after handling, whether or not it parsed; the next one is taken up.
  data = zRest;
  
  drawFlag = 1;
  RxLF = data.indexOf(LF);
  
  } // while RxLF
 
}

//****************************************************************** centreJoyX() ****************************************************
 public void centreJoyX(){

  // Midpoint of the limits. 600..2400 gives 1500; -255..255 gives 0.
  servoVal[servoTgt] = servoVLL[servoTgt] + (servoVUL[servoTgt]-servoVLL[servoTgt])/2;
  setSliderX();
  drawFlag = 1;
}

//****************************************************************** centreServo() ****************************************************
 public void centreServo(){
 
 centreJoyX();
   
  servoLast = servoVal[servoTgt];
  msgTx = "SV" + str(servoVal[servoTgt]) + ".";
  usbPortWrite(msgTx);
}


//****************************************************************** ClearChEn() ****************************************************
public void ClearChEn() {
   
  for(int zC = 0; zC < 3; zC++){
    Ch_En[zC] = false;
        
  }
  Ch_Cnt = 0;
}

//****************************************************************** closeCOMPort() ****************************************************
public void closeCOMPort() {
  
  if(comFlag > 0){
    // Pending input is cleared before the port is stopped. Channel enables are reset so a
    // reconnect starts with all channels off.
    usbPort.clear();
    usbPort.stop();
    comFlag = 0;
    msgCOM = "----";
    drawFlag = 1;
    msgTx = "COM Port Closed";
    println(msgTx);
    servoOE = 1;
    
    ClearChEn();
    }
}  

//****************************************************************** countChannels() ****************************************************
public void countChannels() {
  
  Ch_Cnt = 0;
  
  for(int zC = 0; zC < 3; zC++){
    if(Ch_En[zC])Ch_Cnt++;
  }
}

//****************************************************************** decActiveSliders() ****************************************************
public void decActiveSliders() {                // Loops through selected Channels
  
  // Walks every enabled channel through decXSlider and then restores the selected channel.
  int zservoTgt = servoTgt; 
  servoTgt = 0;
  
  while(servoTgt < 3){
    if(Ch_En[servoTgt]){         // If Channel Selected...
      decXSlider();
    }
    servoTgt++;
  }
  servoTgt = zservoTgt;
}


//****************************************************************** decXSlider() ****************************************************
public void decXSlider() {
      
  if(comFlag < 1) return;
  
  // The value changes locally even when the channel is disabled; only the serial message depends
  // on Ch_En.
  if(servoVal[servoTgt] > servoVLL[servoTgt]){
    servoLast = servoVal[servoTgt];
    // SHIFT steps by 5. The next line clamps an overshoot back to LL.
    if(keySHIFT){ servoVal[servoTgt] -= 5;}
    else         {servoVal[servoTgt]--;}
    if(servoVal[servoTgt] < servoVLL[servoTgt]) servoVal[servoTgt] = servoVLL[servoTgt];
    setXSlider();

    // The channel is selected with ST<n>. before its value is sent with SV<v>.
    msgTx = "ST" + str(servoTgt) + "." + "SV" + str(servoVal[servoTgt]) + ".";
    if(Ch_En[servoTgt])usbPortWrite(msgTx);
    
    drawFlag = 1;
  }

}

//****************************************************************** drawCOMMsg() ****************************************************
public void drawCOMMsg() {

  if (comFlag < 1) TR = 255;
  drawTxtCtrField(msgCOM, 142, 177);
  TR = 0;
}

//****************************************************************** drawHelp() ****************************************************
public void drawHelp(){
  
  TR = 0;
  TG = 0;
  TB = 255;      // blue
  drawTxtCtrField(Help$, 408, 208);
}

//****************************************************************** drawJoyX() ****************************************************
public void drawJoyX() {
  
  // Sliders are 32 px wide and centred on JoyXval. Enabled channels are filled red.
  if (comFlag < 1) return;

  int zXw = 16; // slider width half
  
  stroke(0,0,0);
  strokeWeight(2);
  
  if(Ch_En[0])fill(0xFF, 100, 100);
  else fill(0xFF,0xFF,0xFF);
  rect(JoyXval[0]-zXw,49,zXw+zXw,30);

  if(Ch_En[1])fill(0xFF, 100, 100);
  else fill(0xFF,0xFF,0xFF);
  rect(JoyXval[1]-zXw,87,zXw+zXw,30);

  if(Ch_En[2])fill(0xFF, 100, 100);
  else fill(0xFF,0xFF,0xFF);
  rect(JoyXval[2]-zXw,125,zXw+zXw,31);
  
}

//****************************************************************** drawLLMsg() ****************************************************
public void drawLLMsg() {

  if (comFlag < 1) return;
  
  int zX = 182;
  
  drawTxtCtrField("       ",zX,57);
  drawTxtCtrField(str(servoVLL[0]),zX,57);

  drawTxtCtrField("       ",zX,95);
  drawTxtCtrField(str(servoVLL[1]),zX,95);

  drawTxtCtrField("       ",zX,134);
  drawTxtCtrField(str(servoVLL[2]),zX,134);
  
}

//****************************************************************** drawMouseXY() ****************************************************
//draw mON message
public void drawMouseXY(){
  
  // Only redraws when the mouse has moved since the last overlay.
  if(mX != mXL || mY !=mYL){
    stroke(0xFF,0,0,128);
    strokeWeight(1);
    line(0,mY,823,mY);
    line(mX,0,mX,731);

    int zX;
    int zY;
    
    // The coordinate box flips to the other side of the cursor past mid-window, so it stays on
    // screen.
    if(mX >412)zX = mX -58;
    else       zX = mX + 8;
    if(mY > 380)zY = mY - 38;
    else        zY = mY + 8;

    stroke(0,0,0);
    fill(0xFF,0xFF,0xFF);
    rect(zX,zY,50,30);
    fill(0,0,0);
    text("X=" + mX, zX+4, zY+13);
    text("Y=" + mY, zX+4, zY+27);
    
    mXL = mX;
    mYL = mY;
  }
}

//****************************************************************** drawRxMsg() ****************************************************
public void drawRxMsg(){

  drawTxtField("                                             ",242,672);
  drawTxtField(msgRx,242,177);
  
}

//****************************************************************** drawServoVal ****************************************************
public void drawServoVal() {

  if (comFlag < 1) return;
  
  int zX = 82;

  drawTxtField("       ",zX,57);
  drawTxtField(str(servoVal[0]),zX,57);
 
  drawTxtField("       ",zX,95);
  drawTxtField(str(servoVal[1]),zX,95);
  
  drawTxtField("       ",zX,134);
  drawTxtField(str(servoVal[2]),zX,134);

}

//****************************************************************** drawTxtCtrField(String,X,Y) ****************************************************
public void drawTxtCtrField(String zM, int zX, int zY){

  // Centres the text on zX; the background is filled in BR/BG/BB behind it.
  int zXO = PApplet.parseInt(textWidth(zM)/2f);
  zX = zX-zXO;

  stroke(BR, BG, BB);
  fill(BR, BG, BB);
  rect(zX,zY,textWidth(zM),15);
  fill(TR,TG,TB);
  text(zM, zX, zY+12);
}

//****************************************************************** drawTxMsg() ****************************************************
public void drawTxMsg(){

  drawTxtField("                                       ",498,672);
  drawTxtField(msgTx,498,177);
  
}

//****************************************************************** **************************************************** drawTxtField***
public void drawTxtField(String zM, int zX, int zY){
  
  // Background matches the panel grey. The box is padded 4 px either side of the text.
  stroke(0xF2, 0xF2, 0xF2);   // 242 = 0xF2      
  fill(0xF2, 0xF2, 0xF2);
  rect(zX,zY,8+textWidth(zM),14);
  fill(TR,TG,TB);
  text(zM, zX+4, zY+12);
}

//****************************************************************** drawULMsg() ****************************************************
public void drawULMsg() {

  if (comFlag < 1) return;
  
  int zX = 738;
  
  drawTxtCtrField("       ",zX,57);
  drawTxtCtrField(str(servoVUL[0]),zX,57);

  drawTxtCtrField("       ",zX,95);
  drawTxtCtrField(str(servoVUL[1]),zX,95);

  drawTxtCtrField("       ",zX,134);
  drawTxtCtrField(str(servoVUL[2]),zX,134);
  
}

//****************************************************************** ****************************************** exit() ****
public void exit(){
  
  usbPortWrite("XX.");
  // Written here rather than left to the tick: Esc calls exit() on the thread that runs draw().
  while(comFlag > 0 && usbBuff.length() > 0) usbPortOp();
  super.exit();
}

//****************************************************************** getCOMPort ****************************************************
public void getCOMPort() {

   // Closes the current port and waits 100 ms before opening the next one.
   if (comFlag > 0){
     closeCOMPort();
     delay(100);
   }
   
  comListLength = Serial.list().length;
  
  if(comListLength > 0){
    // comPnt starts at 0, so the first call opens index 1 when more than one port is listed.
    comPnt++;
    if(comPnt >= comListLength){
      comPnt = 0;
    }
    comName = Serial.list()[comPnt];
    println(comName);
    
    try {
      usbPort = new Serial(this, comName, 115200);
      comFlag = 1;
      msgCOM = comName;
      msgTx = "USB Connected";
      println(msgTx);}
    catch(Exception e){
      // If the port cannot be opened, this is left disconnected and the error is shown; no
      // exception propagates.
      comFlag = 0;  //catch error
      msgCOM = "-Error-";}
    }
  // No Ports available
  else {
    comFlag = 0; 
    msgCOM = "- NA -";
  }
   
   drawFlag = 1;
}  


//********************************************************************************** incActiveSliders() ************
public void incActiveSliders(){                // Loops through selected Channels
  
  int zservoTgt = servoTgt; 
  servoTgt = 0;
  
  // Same walk as decActiveSliders, applied upwards.
  while(servoTgt < 4){
    if(Ch_En[servoTgt]){        // If Channel Selected...
      incXSlider();
    }
    servoTgt++;
  }
  servoTgt = zservoTgt;
}

//********************************************************************************** incXSlider() ************
public void incXSlider() {
      
  if(comFlag < 1) return;
  
  if(servoVal[servoTgt] < servoVUL[servoTgt]){
    servoLast = servoVal[servoTgt];
    // SHIFT steps by 5. The next line clamps an overshoot to UL.
    if(keySHIFT){ servoVal[servoTgt] += 5;}
    else         {servoVal[servoTgt]++;}
    if(servoVal[servoTgt] > servoVUL[servoTgt]) servoVal[servoTgt] = servoVUL[servoTgt];
    setXSlider();
    
    msgTx = "ST" + str(servoTgt) + "." + "SV" + str(servoVal[servoTgt]) + ".";
    if(Ch_En[servoTgt])usbPortWrite(msgTx);
    
    drawFlag = 1;
  }
 
}

//********************************************************************************** LoadDefArrays() ************
// overwritten from received data as required
public void LoadDefArrays(){
   
  // Channel 0 uses 600..2400 and channels 1 and 2 use -255..255. Received "#L/#R/#U" lines
  // overwrite these.
  servoVal[0] = 1500;
  servoVLL[0] = 600;
  servoVUL[0] = 2400;        // Manual data values
 
  servoVal[1] = 0;
  servoVLL[1] = -255;
  servoVUL[1] = 255;
  
  servoVal[2] = 0;
  servoVLL[2] = -255;
  servoVUL[2] = 255;
  
} // LoadDefArrays()

//********************************************************************************** readXSlider() ****************************************************
public void readXSlider(int zS){     // Channel #

  // Converts the mouse x to a channel value; sends only if the value changed and the channel is
  // enabled.
  if(comFlag < 1) return;
  
  servoLast = servoVal[zS];
  
  JoyXval[zS] = mX - mXD;
  // Keeps the slider inside the track, 259..656.
  JoyXval[zS] = max(JoyXval[zS],JoyX0);
  JoyXval[zS] = min(JoyXval[zS],JoyX1);
  
  // convert screen coords to servo value = y = mx + c
  servoVal[zS] = servoVLL[zS] + (JoyXval[zS] - JoyX0) * (servoVUL[servoTgt] - servoVLL[servoTgt]) / (JoyX1-JoyX0);
  // Integer maths truncates. Example: JoyX 457 on 600..2400 gives 600 + 198*1800/397 = 600 + 897 =
  // 1497.
  servoVal[zS] = max(servoVal[zS],servoVLL[zS]);
  servoVal[zS] = min(servoVal[zS],servoVUL[zS]);
  
  if(servoLast != servoVal[zS]){
    servoLast = servoVal[zS];
  
    msgTx = "ST" + str(zS) + "." +  "SV" + str(servoVal[zS]) + ".";
    if(Ch_En[zS])usbPortWrite(msgTx);
    
    drawFlag = 1;
  }
  
} // readXSlider()

//********************************************************************************************* sendButton() ****** 
public void sendButton(String zS){
  
  if(comFlag < 1)return;
  
  msgTx = zS;
  usbPortWrite(msgTx); 
  drawFlag = 1;  
  
}
 

//********************************************************************************************* sendExpRq() ****** 
public void sendExpRq(){
  
    msgTx = "SE.";
    usbPortWrite(msgTx); 
    drawFlag = 1;  
}

//********************************************************************************************* sendReset() ****** 
public void sendRESET(){
  
  // Defaults are restored locally before "!" is queued.
  servoOE = 1;           // Reset Servo data to Default
  ClearChEn(); // initializes ChEn[]
  
  LoadDefArrays();                // initializes servoVal[] etc
  setXSlider();
 
    msgTx = "!";
    usbPortWrite(msgTx); 
    drawFlag = 1;  
}

//********************************************************************************** sendServoVal() ****************************************************
public void sendServoVal(){

  servoLast = servoVal[servoTgt];
  
  msgTx = "ST" + str(servoTgt) + "." +  "SV" + str(servoVal[servoTgt]) + ".";
  if(Ch_En[servoTgt])usbPortWrite(msgTx);
  
  drawFlag = 1;

} 

//********************************************************************************** SetChEn() ****************************************************
public void SetChEn(){

  if(comFlag < 1)return;
  
  int zS = servoTgt;
  servoTgt = 0;
  while(servoTgt < 3){
    // Copies the clicked channel's enable state to every channel and resends each value.
    // sendServoVal only writes for channels that end up enabled.
    Ch_En[servoTgt] = Ch_En[zS];      // set others to Ch_En value
    sendServoVal();
    servoTgt++;
  }
  servoTgt = zS; 

  drawFlag = 1;
  
 countChannels();

} 

//********************************************************************************** setLL() ****************************************************
public void setLL(){

  if(comFlag < 1)return;
  
  LastVal = servoVLL[servoTgt];

  if (mB == LEFT){
    servoVLL[servoTgt] = servoVal[servoTgt];
  }
  else servoVLL[servoTgt] = servoLL;
  // A lower limit equal to the upper one would make the slider mapping divide by zero, so it is
  // kept one below. The value is pulled up into the new range.
  if(servoVLL[servoTgt] >= servoVUL[servoTgt]) servoVLL[servoTgt]--;
  if(servoVal[servoTgt] < servoVLL[servoTgt]) servoVal[servoTgt] = servoVLL[servoTgt];
  
  setXSlider();

  drawFlag = 1;
  
  msgTx = "SL" + str(servoVLL[servoTgt]) + ".";
  usbPortWrite(msgTx); 
  
  } // setLL()

//********************************************************************************** setLLValDwn() ****************************************************
public void setLLValDwn(){

  if(comFlag < 1)return;
  
  // Floor for a lower limit: 400 on channel 0, -255 on the others.
  int zLL = 400;
  if(servoTgt > 0) zLL = -255;
  
  if(servoVLL[servoTgt] > zLL){
    if(keySHIFT){ servoVLL[servoTgt] -= 5; } // shift key
    else { servoVLL[servoTgt]--; }
    if(servoVLL[servoTgt] < zLL) servoVLL[servoTgt] = zLL;
    setXSlider();

    drawFlag = 1;
    
    msgTx = "SL" + str(servoVLL[servoTgt]) + ".";
    usbPortWrite(msgTx); 
    
  }

} // setLLValDwn()

//********************************************************************************** setLLValUp() ****************************************************
public void setLLValUp(){

  if(comFlag < 1)return;
  
  int zUL = 2400;
  if(servoTgt > 0) zUL = 255;
 
  if(servoVLL[servoTgt] < zUL){
    if(keySHIFT){ servoVLL[servoTgt] += 5; }
    else {servoVLL[servoTgt]++;}
    if(servoVLL[servoTgt] > zUL) servoVLL[servoTgt] = zUL;
    // Raising LL up to UL pushes UL up to one above it, so the range stays non-zero. The value is
    // pulled up into the new range.
    if(servoVLL[servoTgt] >= servoVUL[servoTgt]) servoVUL[servoTgt] = servoVLL[servoTgt] + 1;
    if(servoVal[servoTgt] < servoVLL[servoTgt]) servoVal[servoTgt] = servoVLL[servoTgt];
    setXSlider();

    drawFlag = 1;
    
    msgTx = "SL" + str(servoVLL[servoTgt]) + ".";
    usbPortWrite(msgTx); 
    
  }

} // setLLValUp()

//********************************************************************************** setSliderX() ****************************************************
public void setSliderX(){
  
  // Before setup finishes (Loaded false), this runs even without a port, so sliders get an initial
  // position.
  if(comFlag < 1 && Loaded)return;
  
  int zX1 = 655;    //Slider full scale x
  // Reverse of readXSlider. Example: 1500 on 600..2400 gives 259 + 900*396/1800 = 259 + 198 = 457.
  // convert servo value into screen coords
  JoyXval[servoTgt] =
      JoyX0 + (servoVal[servoTgt] - servoVLL[servoTgt]) *
            (zX1 - JoyX0) / (servoVUL[servoTgt] - servoVLL[servoTgt]);
            
  drawFlag = 1;
  
} //setSliderX()

//********************************************************************************** setUL() ****************************************************
public void setUL(){

  if(comFlag < 1)return;
  
  LastVal = servoVUL[servoTgt];

  if (mB == LEFT){
    servoVUL[servoTgt] = servoVal[servoTgt];
  }
  else servoVUL[servoTgt] = servoUL;
  // Kept one above LL, since the mapping divides by UL - LL. The value is pulled down into the new range.
  if(servoVUL[servoTgt] <= servoVLL[servoTgt]) servoVUL[servoTgt]++;  // inc UL
  if(servoVal[servoTgt] > servoVUL[servoTgt]) servoVal[servoTgt] = servoVUL[servoTgt];
  
  setXSlider();

  drawFlag = 1;
  
  msgTx = "SU" + str(servoVUL[servoTgt]) + ".";
  usbPortWrite(msgTx); 
  
  } // setUL()

//********************************************************************************** setULValDwn() ****************************************************
public void setULValDwn(){

  if(comFlag < 1)return;
  
  int zLL = 400;
  if(servoTgt > 0) zLL = -255;
  
  if(servoVUL[servoTgt] > zLL){             // don't set below the lower bound
    if(keySHIFT){ servoVUL[servoTgt] -= 5; }
    else { servoVUL[servoTgt]--; }
    if(servoVUL[servoTgt] < zLL) servoVUL[servoTgt] = zLL;
    // Lowering UL down to LL pushes LL down to one below it. The value is pulled down into the new range.
    if(servoVUL[servoTgt] <= servoVLL[servoTgt])servoVLL[servoTgt] = servoVUL[servoTgt] - 1;
    if(servoVal[servoTgt] > servoVUL[servoTgt]) servoVal[servoTgt] = servoVUL[servoTgt];
    setXSlider();

    drawFlag = 1;
    
    msgTx = "SU" + str(servoVUL[servoTgt]) + ".";
    usbPortWrite(msgTx); 
    
  }

} // setULValDwn()

//********************************************************************************** setULValUp() ****************************************************
public void setULValUp(){

  if(comFlag < 1)return;
  
  int zUL = 2400;
  if(servoTgt > 0) zUL = 255;
  
  if(servoVUL[servoTgt] < zUL){
    if(keySHIFT){ servoVUL[servoTgt] += 5; }
    else { servoVUL[servoTgt]++;}
    if(servoVUL[servoTgt] > zUL) servoVUL[servoTgt] = zUL;
    setXSlider();
  
    drawFlag = 1;
    
    msgTx = "SU" + str(servoVUL[servoTgt]) + ".";
    usbPortWrite(msgTx); 
    
  }

} // setULValUp()

//********************************************************************************** setXSlider() ****************************************************
public void setXSlider(){
  
  // Repositions all three sliders. Each one needs UL ≠ LL, or the division throws
  // ArithmeticException.
  if(comFlag < 1 && Loaded)return;
  
  int zX1 = 655;    //Slider full scale x
    
  for(int zS = 0; zS < 3; zS++){
    JoyXval[zS] = JoyX0 + (servoVal[zS] - servoVLL[zS]) * (zX1 - JoyX0) / (servoVUL[zS] - servoVLL[zS]);
  }
  
  drawFlag = 1;
  
} //setXSlider()

//********************************************************************************** toggleChEn() ****************************************************
public void toggleChEn(){         // Toggle Channel Servo Enable/Disable
  
  if(comFlag < 1)return;
  
   Ch_En[servoTgt] = !Ch_En[servoTgt];   // Toggle
   if(Ch_En[servoTgt]){
     msgTx = "ST" + str(servoTgt) + "." + "SV" + str(servoVal[servoTgt]) + ".";
   }else{
     // Disabling sends "SD." with no channel number.
     msgTx = "SD.";
   } 
   usbPortWrite(msgTx); 

   drawFlag = 1;

} 

//********************************************************************************** toggleMsTimer() ****************************************************
public void toggleMsTimer(){     // Toggle Millisecond Timer
  
   if(msRun){
     msRun = false;
     // When stopped, msTimer holds the elapsed milliseconds rather than the start time.
     msTimer = millis() - msTimer;
   }else {
     msRun = true;
      msTimer = millis();
   }
    DFU = true;
}

// *********************************************************** usbPortOp() ****************************
// synchronized: exit() may write from the window's thread while the tick runs in draw()
public synchronized void usbPortOp(){

  usbLen = usbBuff.length();
  if(usbLen < 1){return;                     // No Data to send.
    }
    // < Packet Width?
    if(usbLen <= usbPW){
      usbPort.write(usbBuff);
      usbBuff = "";
      usbLen = 0;
      }
    else { // send in PW byte chunks
      usbPort.write(usbBuff.substring(0,usbPW));
      usbBuff = usbBuff.substring(usbPW,usbBuff.length());
      usbLen = usbBuff.length();
    }
}

// ************************************************************** usbPortWrite ****************
// Does not write to port, but buffers the string for transmission at the 20mS cycle
public void usbPortWrite(String zmsg){
  
  // Writes only append to the buffer; draw() sends it. With no port, the buffer is emptied, so
  // nothing is queued for later.
  if(comFlag > 0) usbBuff += zmsg;
  else usbBuff = "";
  
}

//********************************************************************************** Help_Message() ****************************************************
public void Help_Message(){ 

  // Tests run in order and the last match wins, so the overlapping ranges near the limit fields
  // take precedence.
  Help$ = "-";

  // Reset Button?
  if(mY >= 8 && mY <= 42  &&  mX > 701 && mX < 772){
    Help$ = "Click to send RESET to micro.";
  }

  // mY within data row range?
  if(mY >= 46 && mY <= 154){
    // Same row split as mousePressed: 36 px rows, clamped to channel 2.
    int zCh = (mY-46)*3/108;        // Get channel for help msg
    if(zCh > 2) zCh = 2;
    
    if(zCh >= 0){
      if(mX < 61){Help$ = "Click to toggle channel " + str(zCh) + " enable.";}
      if(mX >= 65 && mX <= 132){Help$ = "Channel " + str(zCh) + " slider value.";}
      if(mX > 139 && mX < 155){Help$ = "Click to reduce channel " + str(zCh) + " lower limit.";}
      if(mX > 207 && mX < 223){Help$ = "Click to increase channel "  + str(zCh) + " lower limit.";} 
      if(mX >= 226 && mX < 243){Help$ = "Click to reduce channel "  + str(zCh) + " value.";}
      if(mX > 672 && mX <= 687){Help$ = "Click to increase channel "  + str(zCh) + " value.";}
      if(mX >= 243 && mX <= 672){Help$ = "Click and drag slider to adjust channel " + str(zCh) + " value.";}
      if(mX > 693 && mX < 709){Help$ = "Click to reduce channel " + str(zCh) + " upper limit.";}
      if(mX > 761 && mX < 777){Help$ = "Click to increase channel "  + str(zCh) + " upper limit.";} 
      if(mX > 154 && mX < 208){Help$ = "Channel " + str(zCh) + " lower limit. Click to set from slider.";}
      if(mX > 708 && mX < 762){Help$ = "Channel " + str(zCh) + " upper limit. Click to set from slider.";}

    }
    
 } // Servo Area
 
 // mY within COM Port or message row range?
  if(mY >= 170 && mY <= 196 ){
    if(mX >= 105 && mX <= 180 ){    // USB Connected/Disconnected
      if(comFlag < 1){Help$ = "USB port is disconnected. Click-left to connect.";}
      else           {Help$ = "USB port is connected. Click-right to disconnect.";}
    }
    if(mX >= 235 && mX <= 439){Help$ = "Messages received from USB port.";}    //RxMsg
    if(mX >= 494 && mX <= 682){Help$ = "Messages sent to the USB port.";}      //TxMsg
   }
   
  // mY within MacroButton Row?
  if(mY >= 696 && mY <= 722){    
    if(mX >= 105 && mX <= 705){Help$ = "Hello";}
    if(mX >= 710 && mX <= 806){Help$ = "Author: Sample Maker     Released: " + Released$;}
  }
  
 // anything changed?
 if(!Help$.equals(HelpLast$)) {
   
   HelpLast$ = Help$; // Remember for next time
   drawFlag = 1;
 }

} // Help_Message()

  public void settings() {  size(824, 240); }


  static public void main(String[] passedArgs) {
    // The sketch class name goes first, followed by any command-line arguments, as PApplet.main
    // expects.
    String[] appletArgs = new String[] { "Proc_3Ch_Controller_00" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
