package imsexample;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.ImsTestSupport;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.managers.SignManager;
import cn.com.brivotia.mobile.android.managers.TokenManager;
import cn.com.brivotia.mobile.android.managers.UserManager;
import cn.com.brivotia.mobile.android.result.Result;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import imsserver.ImsServer;

/**
 * The IMS SDK as an app that embeds it uses it: start-up, a new user signed up with the code the server sent, a
 * certificate under a PIN, an attached PKCS#7 signature verified locally and online, a signed envelope for the
 * server's certificate and an OTP. Runs under Robolectric against the stand-in IMS server where the manifest's
 * IMS_SERVER_HOST points; the system properties ims.user, ims.pin and ims.text give the user, PIN and text. One line
 * a call, with the SDK's result code and description; the exit code is 1 at the first call that fails.
 */
public class ImsExample {
    public static void main(String[] args) {
        // JUnitCore with the Robolectric runner gives a plain main an Android environment.
        org.junit.runner.Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(failure -> System.err.println("error " + failure.getTrace()));
        // Exit 0 only when every call passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        private static void print(String call, Result result) {
            System.out.println(call + " " + result.getResultID() + " " + result.getResultDesc());
            // Any code other than "000000" ends the whole process at once, so later calls never
            // run.
            if (!"000000".equals(result.getResultID())) {
                System.exit(1);
            }
        }

        @Test
        public void example() throws Exception {
            String user = System.getProperty("ims.user");
            String pin = System.getProperty("ims.pin");
            // The text defaults to empty; user and PIN have no default and are null when unset.
            byte[] text = System.getProperty("ims.text", "").getBytes(StandardCharsets.UTF_8);
            ImsTestSupport ims = new ImsTestSupport();
            ImsServer server = ims.startServer();
            try {
                print("IMSSdk.initialization", ImsTestSupport.await(l -> IMSSdk.initialization(ims.context, ims.host, "", ims.appId, ims.secret, l)));
                UserManager users = new UserManager(ims.context);
                print("UserManager.newUser", ImsTestSupport.await(l -> users.newUser(user, "示例用户", "13800000000", "", 2, 1, l)));
                // The sign-up code is the one the server put in its outbox for this user during
                // newUser.
                print("UserManager.signUp", ImsTestSupport.await(l -> users.signUp(user, server.outbox.get(user), l)));
                CertManager certs = new CertManager(ims.context);
                print("CertManager.applyCert", ImsTestSupport.await(l -> certs.applyCert(user, pin, l)));
                SignManager signer = new SignManager(ims.context);
                // Kept because its description holds the signature both verify steps take.
                Result signed = ImsTestSupport.await(l -> signer.sign(user, pin, text, 1, l));
                print("SignManager.sign", signed);
                // The boolean is wrapped in a Result so it prints and stops like the rest.
                print("SignManager.attachVerifyLocal", new Result(signer.attachVerifyLocal(signed.getResultDesc()) ? "000000" : "IE1008"));
                print("SignManager.attachVerifyOnLine", ImsTestSupport.await(l -> signer.attachVerifyOnLine(signed.getResultDesc(), l)));
                Result envelopeCert = ImsTestSupport.await(l -> certs.getCertForEnvelop("CN=infosec_256", l));
                print("CertManager.getCertForEnvelop", envelopeCert);
                // The envelope certificate is the description returned by getCertForEnvelop.
                print("CertManager.makeSignedEnvelop", ImsTestSupport.await(l -> certs.makeSignedEnvelop(user, pin, envelopeCert.getResultDesc(), text, "sms4-cbc", l)));
                TokenManager tokens = new TokenManager(ims.context);
                print("TokenManager.requestSeed", ImsTestSupport.await(l -> tokens.requestSeed(user, pin, l)));
                // The time is passed in whole seconds.
                print("TokenManager.getOTP", ImsTestSupport.await(l -> tokens.getOTP(user, pin, "GUOMI", System.currentTimeMillis() / 1000, null, 6, 60, l)));
            } finally {
                // The server is stopped even when a call throws.
                server.stop();
            }
        }
    }
}
