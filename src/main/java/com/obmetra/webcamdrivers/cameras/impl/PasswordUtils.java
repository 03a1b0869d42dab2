/*
 * Static encoders that turn a username, password or nonce into the byte or string form a
 * particular camera or recorder protocol expects. Most pass the value's default-charset bytes,
 * together with a fixed table, to EncodingUtils.arrayXor. Others add to, shift or reverse
 * characters, pack bits, chain bytes, hash with MD5 or encrypt one ARIA block. A few wrap the
 * result in base64, hex or percent escapes. The methods keep no state beyond the static tables.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.util.Log;

import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.ARIAEngine;

import java.security.MessageDigest;
import java.util.Arrays;

/*
 * Convenience functions to encode password or user name as appropriate.
 *
 */
public class PasswordUtils {

    static byte [] _gSzGoingCnXorBytes = new byte [] {
        0, 2, 11, 106, 9, 14, 15, 116, 68, 75, 68, 42, 66, 42, 68, 89,
    };

    // Given a password or username, encode it in way that vendor specified
    public static byte[] encodeSzGoingCn(String strValue) {
        // getBytes returns a fresh array, so XORing it in place with 0x2a leaves the string
        // untouched; 'A' (0x41) becomes 0x6b before the table step.
        byte[] src = strValue.getBytes();
        for (int i = 0; i < src.length; i++) {
            src[i] ^= 0x2a;
        }

        return EncodingUtils.arrayXor(src, _gSzGoingCnXorBytes);
    }

    static byte [] _gNuuoXorBytes = new byte [] {
        (byte)146, (byte)159, (byte)128, (byte)137, (byte)237, (byte)239, (byte)248,
        (byte)200, (byte)185, (byte)90, (byte)186, (byte)96, (byte)248, (byte)42, (byte)12,
    };

    // Given a password or username, encode it into NUUO standard
    public static byte[] encodeNuuo(String strValue) {
        byte[] src = strValue.getBytes();

        return EncodingUtils.arrayXor(src, _gNuuoXorBytes);
    }
    
    static byte [] _gWebguardAddBytes = new byte [] {
        0, 0x4f, (byte)0x9e, (byte)0xed, 0x3c, (byte)0x8b, (byte)0xda, 0x29,
    };
    
    static byte [] _gWebguardAddBytesPanasonic = new byte [] {
        (byte)0xf0, (byte)0x40, (byte)0x90, (byte)0xe0, (byte)0x30, (byte)0x80, (byte)0xd0, (byte)0x20,
    };
    
    // Given a password or username, encode it into WEBGUARD format
    public static byte[] encodeWebguard(String strValue) {
        // Output is always 8 bytes, one per table entry: position i is the table byte plus the
        // i-th char, wrapped to 8 bits. Past the end of the string 0 is added, and characters
        // beyond the eighth are ignored. For "ab": 'a' + 0 = 0x61, 'b' + 0x4f = 0xb1, and bytes 2
        // to 7 keep the table values.
        byte [] abResult = new byte[_gWebguardAddBytes.length];

        for (int i = 0; i < _gWebguardAddBytes.length; i++) {

            char ch = 0;
            if (i < strValue.length()) {
                ch = strValue.charAt(i);
            }

            abResult[i] = (byte)(_gWebguardAddBytes[i] + ch);
        }

        return abResult;
    }
    
    // Given a password or username, encode it into WEBGUARD format
    public static byte[] encodeWebguardPanasonic(String strValue) {
        // Starts from the same eight bytes as _gWebguardAddBytes; only the first min(8, length)
        // positions are replaced, so shorter values keep these bytes in the tail.
        byte [] abResult = new byte[] {
                0x00, 0x4f, (byte)0x9e, (byte)0xed, 0x3c, (byte)0x8b, (byte)0xda, 0x29,
                };

        for (int i = 0, iLength = Math.min(abResult.length, strValue.length()); i < iLength; i++) {
            byte b = (byte)strValue.charAt(i);
            // Since + binds tighter than &, the high nibble comes from (table byte + char) and the
            // low nibble from char ^ 0x09; then i is subtracted. For 'a' at i = 0: -16 + 97 =
            // 0x51, high nibble 0x50; 0x61 ^ 0x09 = 0x68, low nibble 0x08; result 0x58.
            abResult[i] = (byte)((_gWebguardAddBytesPanasonic[i] + b & 0xf0) | ((b ^ 0x09) & 0x0f));
            abResult[i] -= i;
        }

        return abResult;
    }

    // Reverse the given user id or password and xor each char with the key
    public static byte[] encodeXtsXx5x(String strValue, byte bKey) {
        // Output has one byte per char in reverse order, each XORed with bKey and cut to 8 bits;
        // "ab" with key 0x01 gives 0x63, 0x60.
        byte[] abRet = new byte[strValue.length()];

        for (int i = strValue.length() - 1; i >= 0; i--) {
            abRet[strValue.length() - 1 - i] = (byte)(strValue.charAt(i) ^ bKey);
        }

        return abRet;
    }

    // Encode username or password using Panasonic WJ-ND* custom algo.
    public static String encodePanasonicWjNd(String strValue, String strPid, int uLengthAdjustment) {
        // The output always has uLengthAdjustment bytes: the value is truncated or padded with 0,
        // a null value counts as all zeros, and strPid must be non-null. Each byte after the first
        // is XORed with the previous output byte, so one changed character alters every byte after
        // it.
        byte [] bResponse = new byte[uLengthAdjustment];

        for (int i = 0, c = 0, s, ks; i < uLengthAdjustment; i++) {
            if (strValue != null && i < strValue.length()) {
                s = strValue.charAt(i);
            }
            else {
                s = 0;
            }

            if (i != 0) {
                s ^= c;
            }

            for (int j = 0; j < strPid.length(); j++) {
                ks = strPid.charAt(j);
                // Only the low 8 bits survive the mask below, and XOR and subtraction never carry
                // high bits into low ones, so masking once at the end equals masking each step.
                // Value "a", pid "b": (0x61 ^ 0x62) - 0x62 = -95, masked to 0xa1.
                s = (s ^ ks) - ks;
            }

            s &= 0xff;
            c = s;

            bResponse[i] = (byte)s;
        }

        String strResult = HexUtils.bytesToHexStr(bResponse, 0, uLengthAdjustment, false);

        return strResult.toLowerCase();
    }
    

    public static String encodeSamsungSrd(String strValue)
    {
        byte [] src = strValue.getBytes();
        
        String strRet = EncodingUtils.base64Encode(EncodingUtils.arrayXor(src, _gSamsungSrdXorBytes));
        return strRet;        
    }

    static byte [] _gSamsungSrdXorBytes = new byte [] {
        (byte)0x70, (byte)0xB3, (byte)0x36, (byte)0x6A, (byte)0xC0, (byte)0xA3, (byte)0x75, (byte)0xAA, (byte)0x3D,
    };
    
    
    public static byte[] encodeHoneywellHdrp(String strValue) {
        byte [] abResult = new byte[strValue.length()];

        for (int i = 0; i < abResult.length; i++) {
            // Each char is doubled and cut to 8 bits, so its top bit is lost: 'a' (0x61) gives
            // 0xc2, and so does 0xe1.
            abResult[i] = (byte)(strValue.charAt(i) << 1);
        }

        return abResult;
    }
    
    static byte [] _gDahuaNetflag2 = new byte [] {
        100, 102, 53, 52, 54, 98, 106, 110, 55, 56,
    };

    public static byte[] encodeDahuaNetflag2(String strValue) {
        byte[] input = strValue.getBytes();

        byte[] output = EncodingUtils.arrayXor(input, _gDahuaNetflag2);
        return output;
    }
    
    public static byte[] encodeDahuaWatchnet(String strValue) {
        byte [] abResult = new byte[strValue.length()];
        
        for (int i = 0; i < abResult.length; i++)
        {
            // 'a' becomes 'd'; a char near 0xff wraps, so 0xfe gives 0x01.
            abResult[i] = (byte)(strValue.charAt(i) + (byte)0x3);
        }
        
        return abResult;
    }
    
    public static String encodeWebGateInc(String strNounce,
            String strPassword) {
        // A null password is hashed as "". The result is the MD5 of the nonce, a colon, and the
        // MD5 of the password, in whatever text form md5Encode produces.
        if (strPassword == null) {
            strPassword = "";
        }
        
        strPassword = EncodingUtils.md5Encode(strPassword);
        
        String strHashEncoded = EncodingUtils.md5Encode(strNounce + ":" + strPassword);
        
        return strHashEncoded;
    }
    
    public static byte[] encodeIngidoSecurity(String strPassword, byte [] bufNounce) {
        byte [] abRet = null;
        
        if (strPassword == null) {
            strPassword = "";
        }
        
        // password bytes followed by the nounce
        byte [] bufPassword = strPassword.getBytes();
        byte [] bufSrc = new byte [bufPassword.length + bufNounce.length];
        System.arraycopy(bufPassword, 0, bufSrc, 0, bufPassword.length);
        System.arraycopy(bufNounce, 0, bufSrc, bufPassword.length, bufNounce.length);
        
        // Returns the raw 16-byte MD5 digest, or null if the MessageDigest calls throw; bufNounce
        // must be non-null.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bufSrc);
            abRet = md.digest();
        }
        catch (Exception e) {
            ;
        }
        
        return abRet;
    }
    
    static byte [] _gSunellSN = new byte [] {
        (byte)50, (byte)123, (byte)129, (byte)224, (byte)180, (byte)124, (byte)189, (byte)91,
    };
    
    public static byte[] encodeSunellSn(String strValue) {
        byte[] input = strValue.getBytes();

        byte[] output = EncodingUtils.arrayXor(input, _gSunellSN);
        return output;
    }
    
    static int _gCellvisionAdd [] = {
        -4, 6, 1, 7, 0, 2,
    };
    static public byte[] encodeCellvision(String strValue) {
        byte[] abRet;
        
        // A null value gives an empty array. Otherwise at most the first 8 bytes are kept, and
        // each gets the offset at index i mod 6 in _gCellvisionAdd, wrapped to 8 bits. For
        // "abcdefgh": 'a' - 4 = 0x5d, 'b' + 6 = 0x68, and 'g' reuses -4 to give 0x63.
        if (strValue == null) {
            abRet = new byte[0];
        }
        else {            
            byte[] bufValue = strValue.getBytes();
            final int MAX_LENGTH = 8;
            int iBufLength = Math.min(bufValue.length, MAX_LENGTH);
            abRet = new byte [iBufLength];
            
            for (int i = 0; i < iBufLength; i++) {
                int iAddIndex = i % _gCellvisionAdd.length;
                int iCurr = bufValue[i] + _gCellvisionAdd[iAddIndex];
                abRet[i] = (byte)iCurr;
            }
        }
        
        return abRet;
    }
    
    /**
     * ASCII letters and digits are kept as they are. Every other byte, including any at or above
     * 0x80 (negative once widened to int), becomes '%' followed by its hex from appendHex. Null
     * gives "".
     */
    static public String escapeCellvision(byte[] bufValue) {
        String strValue = "";
        
        if (bufValue != null) {
            StringBuilder sbRet = new StringBuilder();
            
            for (int i = 0; i < bufValue.length; i++) {
                int iCurr = bufValue[i];
                
                if ((iCurr >= '0' && iCurr <= '9')
                        || (iCurr >= 'a' && iCurr <= 'z')
                        || (iCurr >= 'A' && iCurr <= 'Z')) {
                    // safe
                    sbRet.append((char)iCurr);
                }
                else {
                    // add as escaped
                    sbRet.append('%');
                    HexUtils.appendHex(sbRet, (byte)iCurr);
                }
            }
            
            strValue = sbRet.toString();
        }
        
        return strValue;
    }
    
    // placeholder, 32-byte ARIA key
    static byte [] _gOpenEyeAria = new byte [32];
    /**
     * null or empty input gives "". The value is zero-padded into one 16-byte ARIA block. A value
     * longer than the block, or an encryption exception, is logged and "" is returned.
     */
    static public String encodeOpenEyeAria(String strValue) {
        String strRet = "";
        
        if (!StringUtils.isEmpty(strValue)) {
            byte [] bufEncrypted = new byte [16];
            byte [] bufValue = new byte [16];
            
            byte [] bufSrc = strValue.getBytes();
            Arrays.fill(bufValue, 0, bufValue.length, (byte)0);
            
            try {
                System.arraycopy(bufSrc, 0, bufValue, 0, bufSrc.length);
                ARIAEngine aria = new ARIAEngine(128);
                aria.setKey(_gOpenEyeAria);
                aria.encrypt(bufValue, 0, bufEncrypted, 0);
                strRet = EncodingUtils.base64Encode(bufEncrypted);
            }
            catch (Exception e) {
                Log.e(PasswordUtils.class.getSimpleName(), "encode exception", e);
            }
        }
        
        return strRet;
    }
    
    /**
     * Usernames and passwords use separate XOR tables, so the same text encodes differently in
     * each role.
     */
    static byte [] _gSamsungSnpUsernameXorBytes = new byte [] {
        (byte)0x6D, (byte)0x89, (byte)0x42, (byte)0x82, (byte)0x11, (byte)0x0, (byte)0x32, (byte)0x24,
        (byte)0x0, (byte)0x51, (byte)0xF0, (byte)0x81, (byte)0x2, (byte)0xD, (byte)0xD, (byte)0x3F,
    };

    static byte [] _gSamsungSnpPasswordXorBytes = new byte [] {
        (byte)0x35, (byte)0x63, (byte)0x82, (byte)0x5C, (byte)0x9F, (byte)0x6, (byte)0x1F, (byte)0x19,
        (byte)0x7, (byte)0x17, (byte)0x18, (byte)0x39, (byte)0x3B, (byte)0x37, (byte)0x5D, (byte)0x99,
    };

    static public byte[] encodeSamsungSnpUsername(String strValue) {
        byte[] input = strValue.getBytes();

        byte[] output = EncodingUtils.arrayXor(input, _gSamsungSnpUsernameXorBytes);
        return output;
    }
    
    static public byte[] encodeSamsungSnpPassword(String strValue) {
        byte[] input = strValue.getBytes();

        byte[] output = EncodingUtils.arrayXor(input, _gSamsungSnpPasswordXorBytes);
        return output;
    }
    
    /**
     * Packs chosen bits of the characters into bufValue from iIndex, three characters per output
     * byte, and returns how many bytes were written. The caller must leave room for max(1,
     * ceil(length / 3)) bytes; a null or empty value writes one 0 byte and returns 1.
     */
    public static int encodeXVisionX2r8n(String strValue, byte [] bufValue, int iIndex)
    {        
        int iIndexBuf = 0;
        bufValue[iIndex + iIndexBuf] = 0;
        
        if (strValue != null) {
            int iStrLength = strValue.length();
            
            for (int i = 0; i < iStrLength; i++) {
                switch (i % 3) {
                // First char of a group: unless it begins the string, its bit 6 is added as bit 0
                // of the finished byte before moving on. The new byte then takes its bit 0 as bit
                // 6 and its bit 3 as bit 7.
                case 0: {
                    byte bChar = (byte)strValue.charAt(i);
                    if (i > 0) {
                        bufValue[iIndex + iIndexBuf] = (byte)(bufValue[iIndex + iIndexBuf]
                                + ((bChar & 0x40) >> 6));
                        ++iIndexBuf;
                    }
                    bufValue[iIndex + iIndexBuf] = (byte)(
                            ((bChar & 0x01) << 6)
                            | ((bChar & 0x08) << 4)
                            );
                }
                    break;
                // Second char: adds 0x20 plus its bit 2 moved to bit 4.
                case 1: {
                    byte bChar = (byte)strValue.charAt(i);
                    byte bTemp = (byte)(bufValue[iIndex + iIndexBuf] 
                            + ((byte)0x20)
                            + ((byte)(((bChar & 0x04) << 2)))
                        );
                    bufValue[iIndex + iIndexBuf] = bTemp;
                }
                    break;
                // Third char: adds its bit 1 in place and its bit 4 moved to bit 2. For "abc" the
                // byte goes 0x40, 0x60, 0x62; appending 'd' adds its bit 6 to make 0x63 and starts
                // a second byte at 0, so the method returns 2.
                case 2: {
                    byte bChar = (byte)strValue.charAt(i);
                    byte bTemp = (byte)(bufValue[iIndex + iIndexBuf]
                            + ((byte)(bChar & 0x2))
                            + ((byte)((bChar & 0x10) >> 2))
                        );
                    bufValue[iIndex + iIndexBuf] = bTemp;
                }
                    break;
                }
            }
        }
        
        return iIndexBuf + 1;
    }
}
