import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

abstract class GameScreen extends Canvas implements Runnable {
   static final byte[] levelTimes = new byte[]{15, 15, 17, 16, 19, 21, 29, 21, 28, 44, 15, 26, 25, 27, 58, 16, 25, 59, 23, 49, 25, 39, 36, 29, 55, 45, 32, 45, 60, 60, 59, 34, 35, 65, 33, 30, 77, 28, 33, 33, 25, 24, 27, 39, 40, 35, 75, 15, 25, 40};
   static final byte[] levelEnergy = new byte[]{12, 14, 21, 19, 24, 19, 23, 10, 49, 61, 13, 42, 21, 18, 60, 24, 39, 65, 17, 60, 27, 49, 35, 17, 36, 48, 38, 45, 100, 85, 56, 45, 55, 72, 30, 34, 44, 23, 25, 42, 35, 32, 38, 34, 34, 50, 100, 10, 40, 38};
   int screenState = -4;
   int pausedState = -1000000;
   int subState;
   boolean gameRunning = true;
   int counter;
   int frameCount;
   int framesPerSecond = 13;
   int frameDelay;
   int slowFrameFactor;
   long startTime;
   long elapsedTime;
   byte splashFrames;
   private boolean paused;
   Image[] splashImages;
   Image blankImage;
   byte splashCount;
   int screenWidth;
   int screenHeight;
   int halfWidth;
   int halfHeight;
   String[] messages;
   int languageCount;
   int languageIndex;
   String[] langFiles;
   String[] langCodes;
   String[] langNames;
   byte[] savedProgress;
   int unlockBits;
   byte difficulty;
   byte musicSetting;
   byte gameMode;
   Random random;
   byte[] cheatSequence;
   byte cheatStep;
   boolean recordStoreEnabled;
   byte[] keyStates;
   byte pressedAbove;
   byte heldAbove;
   MusicPlayer music;
   private RecordStore recordStore;
   public static int pendingCommand = -1;
   public static boolean asteriskPressed;
   public static int[] allKeyCodes;
   public static int[] doublePixelSizes;
   public static boolean cheatsEnabled;
   public static boolean firstLaunch = true;
   public static boolean offscreenEnabled;
   public static boolean demoEnabled;
   public static boolean volumeEnabled;
   public static boolean softKeyLabelRight;
   public static boolean swapKeys;
   public static boolean clearOnRelease;
   public static boolean ignoreNotify;
   public static boolean largeScreen;
   public static boolean doublePixel;
   public static boolean fullScreenMode;
   public static boolean soundEnabled;
   public static boolean pauseNoStopSound;
   public static String demoUrl;
   public static String demoLimitText;
   public static String upsellUrl;
   public static String localeCode;
   public static int leftKeyCode;
   public static int rightKeyCode;
   public static int canvasVariance;
   public static int softKeyXOffset;
   public static int soundVolume;
   public static int demoPlayLimit;
   public static int demoPlaysLeft;
   public static long demoTimeLimit;
   public static long demoStartTime;
   public static int demoGameLimit;
   public static long lastFrameTime;
   public static int demoGamesPlayed;
   public static int idleThreshold;
   public static Image offscreenImage = null;
   public static Image bufferImage;
   public static Image backBuffer;
   public static Graphics bufferGraphics;
   public static Graphics offscreenGraphics;
   public static Graphics screenGraphics = null;
   public static boolean inputLocked;
   public static int cornerTouchSize = 20;
   public static int infoPage = 0;
   public static boolean sevenPressed;
   public static boolean ninePressed;

   GameScreen() {
      this.frameDelay = 256000 / this.framesPerSecond >> 8;
      this.slowFrameFactor = 100;
      this.splashFrames = 0;
      this.paused = false;
      this.splashImages = new Image[5];
      this.blankImage = Image.createImage(1, 1);
      this.splashCount = 0;
      this.languageCount = 1;
      this.languageIndex = 0;
      this.langFiles = new String[]{"", "", "", "", "", "", ""};
      this.langCodes = new String[7];
      this.langNames = new String[7];
      this.savedProgress = new byte[]{0, -1, -1};
      this.unlockBits = 0;
      this.difficulty = 1;
      this.musicSetting = 0;
      this.gameMode = 0;
      this.random = new Random();
      this.cheatSequence = new byte[]{1, 2, 1, 11, 2, 2, 3, 12};
      this.cheatStep = 0;
      this.recordStoreEnabled = true;
      this.keyStates = new byte[14];
      this.pressedAbove = 3;
      this.heldAbove = 1;
      this.music = new MusicPlayer();
      this.recordStore = null;
   }

   public final void clearKeyStates() {
      for(int index = 0; index < 14; ++index) {
         this.keyStates[index] = 0;
      }

   }

   public final void applyScreenSize() {
      if(fullScreenMode) {
         this.setFullScreenMode(true);
      } else {
         this.setFullScreenMode(false);
      }

      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight() + canvasVariance;
      if(doublePixel) {
         try {
            this.screenWidth = doublePixelSizes[0];
            this.screenHeight = doublePixelSizes[1];
            bufferImage = Image.createImage(doublePixelSizes[0], doublePixelSizes[1]);
            backBuffer = Image.createImage(doublePixelSizes[2], doublePixelSizes[1]);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      this.halfWidth = this.screenWidth >> 1;
      this.halfHeight = this.screenHeight >> 1;
   }

   public final void setScreenState(int state, int value) {
      this.clearKeyStates();
      this.screenState = state;
      this.subState = value;
   }

   // Integer square root by Newton iteration
   public static int isqrt(int n) {
      if(n < 0) {
         return 0;
      } else if(n == 0) {
         return 0;
      } else {
         int x = n;

         int y;
         while((y = x + n / x >> 1) < x) {
            x = y;
         }

         return x;
      }
   }

   public final void initLanguages() {
      this.splashFrames = 35;
      this.langFiles[0] = "/en.txt";
      this.langNames[0] = "English";
      this.langCodes[0] = "en";
      this.langFiles[1] = "/fr.txt";
      this.langNames[1] = "Fran\u00e7ais";
      this.langCodes[1] = "fr";
      this.langFiles[2] = "/it.txt";
      this.langNames[2] = "Italiano";
      this.langCodes[2] = "it";
      this.langFiles[3] = "/de.txt";
      this.langNames[3] = "Deutsch";
      this.langCodes[3] = "de";
      this.langFiles[4] = "/es.txt";
      this.langNames[4] = "Espa\u00f1ol";
      this.langCodes[4] = "es";
      this.langFiles[5] = "/pt.txt";
      this.langNames[5] = "Portugu\u00eas";
      this.langCodes[5] = "pt";
      this.langFiles[6] = "/ptbr.txt";
      this.langNames[6] = "Portugu\u00eas Br";
      this.langCodes[6] = "ptbr";
   }

   public static boolean resourceExists(String path) {
      if(path == null) {
         return false;
      } else {
         try {
            InputStream stream;
            if((stream = Runtime.getRuntime().getClass().getResourceAsStream(path)) != null) {
               stream.close();
               return true;
            }
         } catch (Exception e) {
            return false;
         }

         return false;
      }
   }

   public static byte[] readResource(String path) {
      if(path == null) {
         return null;
      } else {
         byte[] data;
         try {
            InputStream stream;
            if((stream = Runtime.getRuntime().getClass().getResourceAsStream(path)) == null) {
               return null;
            }

            // Measure the resource by skipping through it, then reopen it and read it fully
            int size = (int)stream.skip(40000L);
            stream.close();
            if(size < 1) {
               return null;
            }

            stream = Runtime.getRuntime().getClass().getResourceAsStream(path);
            data = new byte[size];

            int offset = 0;
            int read;
            do {
               read = stream.read(data, offset, data.length - offset);
               offset += read;
            } while(read != -1 && offset < data.length);

            stream.close();
         } catch (Exception e) {
            return null;
         }

         return data;
      }
   }

   public final int randomBelow(int bound) {
      return Math.abs(this.random.nextInt()) % bound;
   }

   public final int randomMod3(int bound) {
      return this.random.nextInt() % 3;
   }

   public final boolean loadGameRecord() {
      if(!this.recordStoreEnabled) {
         return false;
      } else {
         try {
            this.recordStore = RecordStore.openRecordStore("gbsave", false);

            try {
               byte[] record = this.recordStore.getRecord(1);
               DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
               this.musicSetting = (byte)input.readInt();
               this.unlockBits = input.readInt();
               this.languageIndex = (byte)input.readInt();

               for(int index = 0; index < this.savedProgress.length; ++index) {
                  this.savedProgress[index] = (byte)input.readInt();
               }
            } catch (IOException e) {
               ;
            } finally {
               this.recordStore.closeRecordStore();
            }
         } catch (RecordStoreNotFoundException e) {
            return true;
         } catch (RecordStoreException e) {
            return true;
         } catch (Exception e) {
            return true;
         }

         this.clampSaveData();
         return true;
      }
   }

   public final void clampSaveData() {
      if(this.musicSetting < 0 || this.musicSetting > 1) {
         this.musicSetting = 0;
      }

      if(this.languageIndex < -1 || this.languageIndex > this.languageCount) {
         this.languageIndex = -1;
      }

      if(this.unlockBits < 0 || this.unlockBits > 1023) {
         this.unlockBits = 0;
      }

      if(this.savedProgress[0] < 0 || this.savedProgress[0] > 49) {
         this.savedProgress[0] = 0;
      }

      if(this.savedProgress[1] < 0 || this.savedProgress[1] > 49) {
         this.savedProgress[1] = -1;
      }

      if(this.savedProgress[2] < 0 || this.savedProgress[2] > 49) {
         this.savedProgress[2] = -1;
      }

      if(this.savedProgress[2] > -1) {
         this.savedProgress[1] = 49;
      }

      if(this.savedProgress[1] > -1) {
         this.savedProgress[0] = 49;
      }

   }

   public final boolean saveGameRecord() {
      if(!this.recordStoreEnabled) {
         return false;
      } else {
         boolean success = true;

         try {
            this.recordStore = RecordStore.openRecordStore("gbsave", true);
            int numRecords = this.recordStore.getNumRecords();

            try {
               ByteArrayOutputStream buffer = new ByteArrayOutputStream();
               DataOutputStream output;
               (output = new DataOutputStream(buffer)).writeInt(this.music.musicEnabled);
               output.writeInt(this.unlockBits);
               output.writeInt(this.languageIndex);

               for(int index = 0; index < this.savedProgress.length; ++index) {
                  output.writeInt(this.savedProgress[index]);
               }

               byte[] bytes = buffer.toByteArray();
               if(numRecords == 0) {
                  this.recordStore.addRecord(bytes, 0, bytes.length);
               } else {
                  this.recordStore.setRecord(1, bytes, 0, bytes.length);
               }
            } catch (IOException e) {
               ;
            } finally {
               this.recordStore.closeRecordStore();
            }
         } catch (RecordStoreFullException e) {
            success = false;
         } catch (RecordStoreNotFoundException e) {
            success = false;
         } catch (RecordStoreException e) {
            success = false;
         }

         return success;
      }
   }

   // Reads a UTF-16LE text resource (first two bytes skipped), unescaping "\n" and "\\" and splitting on CR LF
   static String[] loadLines(String path) {
      byte[] data = readResource(path);
      int charCount = data.length / 2;
      char[] chars = new char[charCount + 2];
      int[] lineStarts = new int[charCount + 2];
      int length = 0;
      int lineCount = 0;
      ++lineCount;
      lineStarts[0] = 0;

      for(int offset = 2; offset < charCount << 1; offset += 2) {
         int code = (255 & data[offset]) + ((255 & data[offset + 1]) << 8);
         chars[length++] = (char)code;
         if(length > 1) {
            if(chars[length - 2] == 92) {
               if(chars[length - 1] == 110) {
                  chars[length - 2] = 10;
                  --length;
               } else if(chars[length - 1] == 92) {
                  --length;
               }
            } else if(chars[length - 2] == 13 && chars[length - 1] == 10) {
               length -= 2;
               lineStarts[lineCount++] = length;
            }
         }
      }

      lineStarts[lineCount] = length;
      String[] lines = new String[lineCount];

      for(int line = 0; line < lineCount; ++line) {
         lines[line] = "";

         for(int index = lineStarts[line]; index < lineStarts[line + 1]; ++index) {
            lines[line] = lines[line] + chars[index];
         }
      }

      return lines;
   }

   public void keyPressed(int keyCode) {
      if(!inputLocked || this.screenState == -9) {
         if(cheatsEnabled) {
            switch (keyCode) {
               case KEY_STAR:
                  asteriskPressed = true;
                  break;
               case KEY_NUM7:
                  sevenPressed = true;
                  break;
               case KEY_NUM9:
                  ninePressed = true;
            }
         }

         this.keyStates[10] = 3;
         if(Math.abs(keyCode) != Math.abs(KeyCodes.keyCodes[2]) && keyCode != KeyCodes.keyCodes[8]) {
            if(Math.abs(keyCode) != Math.abs(KeyCodes.keyCodes[3]) && keyCode != KeyCodes.keyCodes[14]) {
               if(Math.abs(keyCode) != Math.abs(KeyCodes.keyCodes[5]) && keyCode != KeyCodes.keyCodes[12]) {
                  if(Math.abs(keyCode) != Math.abs(KeyCodes.keyCodes[4]) && keyCode != KeyCodes.keyCodes[10]) {
                     if(Math.abs(keyCode) != Math.abs(KeyCodes.keyCodes[6]) && keyCode != KeyCodes.keyCodes[11]) {
                        if(keyCode == KeyCodes.keyCodes[9]) {
                           this.keyStates[11] = 3;
                        } else if(keyCode == KeyCodes.keyCodes[13]) {
                           this.keyStates[12] = 3;
                        } else if(Math.abs(keyCode) == Math.abs(KeyCodes.keyCodes[0])) {
                           this.keyStates[swapKeys?6:5] = 3;
                        } else if(Math.abs(keyCode) == Math.abs(KeyCodes.keyCodes[1])) {
                           this.keyStates[swapKeys?5:6] = 3;
                        } else if(keyCode == KeyCodes.keyCodes[18]) {
                           this.keyStates[8] = -3;
                        }

                     } else {
                        this.keyStates[4] = 3;
                     }
                  } else {
                     this.keyStates[2] = 3;
                  }
               } else {
                  this.keyStates[3] = 3;
               }
            } else {
               this.keyStates[1] = 3;
            }
         } else {
            this.keyStates['\u0000'] = 3;
         }
      }
   }

   public void keyReleased(int keyCode) {
      if(!inputLocked || this.screenState == -9) {
         this.keyStates[10] = (byte)(this.keyStates[10] & -3);
         if(Math.abs(keyCode) != Math.abs(KeyCodes.keyCodes[2]) && keyCode != KeyCodes.keyCodes[8]) {
            if(Math.abs(keyCode) != Math.abs(KeyCodes.keyCodes[3]) && keyCode != KeyCodes.keyCodes[14]) {
               if(Math.abs(keyCode) != Math.abs(KeyCodes.keyCodes[5]) && keyCode != KeyCodes.keyCodes[12]) {
                  if(Math.abs(keyCode) != Math.abs(KeyCodes.keyCodes[4]) && keyCode != KeyCodes.keyCodes[10]) {
                     if(Math.abs(keyCode) != Math.abs(KeyCodes.keyCodes[6]) && keyCode != KeyCodes.keyCodes[11]) {
                        if(keyCode == KeyCodes.keyCodes[9]) {
                           this.keyStates[11] = (byte)(this.keyStates[11] & -3);
                        } else if(keyCode == KeyCodes.keyCodes[13]) {
                           this.keyStates[12] = (byte)(this.keyStates[12] & -3);
                        } else if(Math.abs(keyCode) == Math.abs(KeyCodes.keyCodes[0])) {
                           this.keyStates[swapKeys?6:5] = (byte)(this.keyStates[swapKeys?6:5] & -3);
                        } else if(Math.abs(keyCode) == Math.abs(KeyCodes.keyCodes[1])) {
                           this.keyStates[swapKeys?5:6] = (byte)(this.keyStates[swapKeys?5:6] & -3);
                        } else if(keyCode == KeyCodes.keyCodes[18]) {
                           this.keyStates[8] = (byte)(this.keyStates[8] & -3);
                        }

                     } else {
                        this.keyStates[4] = (byte)(this.keyStates[4] & -3);
                     }
                  } else {
                     this.keyStates[2] = (byte)(this.keyStates[2] & -3);
                  }
               } else {
                  this.keyStates[3] = (byte)(this.keyStates[3] & -3);
               }
            } else {
               this.keyStates[1] = (byte)(this.keyStates[1] & -3);
            }
         } else {
            this.keyStates['\u0000'] = (byte)(this.keyStates['\u0000'] & -3);
         }

         sevenPressed = false;
         ninePressed = false;
         if(clearOnRelease) {
            this.clearKeyStates();
         }

      }
   }

   public abstract void paint(Graphics g);

   public abstract void run();

   public final void loadDemoSettings() {
      try {
         getIntProperty("Glu-Wap-Type", 0);
         demoUrl = getStringProperty("Glu-Demo-URL", "");
         upsellUrl = getStringProperty("Glu-Upsell-URL", "");
         demoPlayLimit = getIntProperty("Glu-Demo-Play-Limit", 0);
         demoTimeLimit = getIntProperty("Glu-Demo-Time-Limit", 0);
         demoGameLimit = getIntProperty("Glu-Demo-Game-Limit", 0);
         demoEnabled = getBooleanProperty("Glu-Demo-Enabled", false);
         soundEnabled = getBooleanProperty("Glu-Sound-Enabled", true);
         pauseNoStopSound = getBooleanProperty("Glu-Pause-Nostop-Sound", false);
         demoLimitText = "";
         if(demoPlayLimit != 0) {
            byte[] stored;
            if((stored = readRecordData(1)) != null) {
               demoPlaysLeft = Integer.parseInt(new String(stored));
            } else {
               demoPlaysLeft = demoPlayLimit;
            }

            demoLimitText = demoLimitText + demoPlaysLeft + this.messages[129] + "\n";
         }

         if(demoTimeLimit != 0L) {
            demoLimitText = demoLimitText + demoTimeLimit + this.messages[127] + "\n";
         }

         if(demoGameLimit != 0) {
            demoLimitText = demoLimitText + demoGameLimit + this.messages[128] + "\n";
         }

         // Without any configured limit the demo allows a single game
         if(demoGameLimit == 0 && demoTimeLimit == 0L && demoPlayLimit == 0) {
            demoGameLimit = 1;
            demoLimitText = demoLimitText + demoGameLimit + this.messages[128] + "\n";
         }

         demoLimitText = demoLimitText + this.messages[126];
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Reads and concatenates all records of the record store named "1"
   public static byte[] readRecordData(int slot) {
      RecordStore store = null;
      byte[] data;
      try {
         int numRecords = (store = RecordStore.openRecordStore(String.valueOf(1), false)).getNumRecords();
         int totalSize = 0;

         for(int recordId = 1; recordId <= numRecords; ++recordId) {
            totalSize += store.getRecordSize(recordId);
         }

         data = new byte[totalSize];
         int offset = 0;

         for(int recordId = 1; recordId <= numRecords; ++recordId) {
            offset += store.getRecord(recordId, data, offset);
         }
      } catch (Throwable e) {
         data = null;
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Throwable e) {
            ;
         }
      }

      return data;
   }

   // Replaces the record store named "1" with the given data, split into records of at most 4096 bytes
   public static boolean writeRecordData(int slot, byte[] data) {
      String storeName = String.valueOf(1);
      RecordStore store = null;
      boolean success = true;

      try {
         String[] storeNames;
         if((storeNames = RecordStore.listRecordStores()) != null) {
            for(int index = 0; index < storeNames.length; ++index) {
               if(storeName.equals(storeNames[index])) {
                  RecordStore.deleteRecordStore(storeName);
                  break;
               }
            }
         }

         if(data != null) {
            store = RecordStore.openRecordStore(storeName, true);
            int chunkCount = (data.length + 4096 - 1) / 4096;
            int offset = 0;

            for(int chunk = 1; chunk <= chunkCount; ++chunk) {
               int chunkSize;
               if((chunkSize = data.length - offset) > 4096) {
                  chunkSize = 4096;
               }

               store.addRecord(data, offset, chunkSize);
               offset += chunkSize;
            }
         }
      } catch (Throwable e) {
         success = false;
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Throwable e) {
            ;
         }
      }

      return success;
   }

   public static String getStringProperty(String name, String defaultValue) {
      String value = null;

      try {
         value = GameMIDlet.instance.getAppProperty(name);
         if(value == null) {
            return defaultValue.trim();
         } else {
            defaultValue = value;
         }
      } catch (Exception e) {
         return defaultValue.trim();
      }

      return defaultValue.trim();
   }

   public static int getIntProperty(String name, int defaultValue) {
      return Integer.parseInt(getStringProperty(name, "" + 0));
   }

   public static boolean getBooleanProperty(String name, boolean defaultValue) {
      return getStringProperty(name, "" + defaultValue).equals("true");
   }

   // Parses a comma separated property into an int array of the given size
   public static int[] getIntArrayProperty(String name, int size) {
      String value = getStringProperty(name, "");
      String separator = ",";
      String[] parts;
      if(value.length() < 1) {
         parts = null;
      } else {
         int partCount = 0;
         int position = 0;

         do {
            ++partCount;
            ++position;
         } while((position = value.indexOf(separator, position)) != -1);

         String[] split = new String[partCount];
         int start = 0;

         for(int index = 0; index < partCount; ++index) {
            int end;
            if((end = value.indexOf(separator, start)) == -1) {
               split[index] = value.substring(start);
            } else {
               split[index] = value.substring(start, end);
            }

            start = end + 1;
         }

         parts = split;
      }

      int[] values = new int[size];

      for(int index = 0; parts != null && index < parts.length; ++index) {
         values[index] = Integer.parseInt(parts[index].trim());
      }

      return values;
   }
}
