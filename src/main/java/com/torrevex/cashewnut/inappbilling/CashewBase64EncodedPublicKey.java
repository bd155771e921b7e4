/*
 * Supplies the Google Play public key string that both billing classes here pass to IabHelper,
 * choosing it by the configured application type. It also holds a private helper that decodes
 * text, decrypts it with a MessageKey and returns the result as UTF-8.
 */
package com.torrevex.cashewnut.inappbilling;

import android.support.annotation.NonNull;

import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.enc.Crypter;
import com.torrevex.cashewnut.enc.EncoderDecoder;
import com.torrevex.cashewnut.enc.MessageKey;

import java.io.IOException;

class CashewBase64EncodedPublicKey {

    public @NonNull
    String getRSAPublicKey(){
        String publicKey;
        try {
            // Only the AQUA_LAW application type gets the first key; every other type gets the
            // second.
            if(AppConfiguration.APPLICATION_TYPE == AppConfiguration.AQUA_LAW) {
                publicKey = "YOUR_AQUA_LAW_PLAY_LICENSE_KEY";
            }else {
                publicKey = "YOUR_CASHEW_PLAY_LICENSE_KEY";
            }
        }
        catch (Exception e){
            e.printStackTrace();
            publicKey = "dummy_value";
        }
        return publicKey;
    }

    private String decptValue(String secretKey, String encryptedValue) throws IOException {

        // Null or blank input comes back unchanged, so the decode and decrypt steps only see
        // non-blank text.
        if (encryptedValue==null || encryptedValue.trim().equals(""))
            return encryptedValue;

        // Decoding comes before decryption: EncoderDecoder turns the text into bytes, and Crypter
        // decrypts those bytes with a key built from secretKey.
        byte[] messageBytes = EncoderDecoder.decode(encryptedValue);
        byte[] decryptedBytes = Crypter.decrypt(new MessageKey(secretKey), messageBytes);
        String result = new String(decryptedBytes, "UTF-8");

        return result;
    }

}
