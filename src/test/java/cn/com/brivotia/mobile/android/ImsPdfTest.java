/*
 * Runs the SDK's PDF signing jobs end to end against a local IMS server under Robolectric. setUp
 * starts the server, initializes the SDK, signs up a user and applies for that user's certificate
 * under PIN, so every test can sign with that user and PIN; tearDown stops the server. Test PDFs
 * are built with PDFBox and seal images with ImageIO, both in the app's cache directory. Some
 * tests change server config and call initialize again before the calls under test.
 */
package cn.com.brivotia.mobile.android;

import static cn.com.brivotia.mobile.android.ImsTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.managers.PDFManager;
import cn.com.brivotia.mobile.android.result.Result;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import imsserver.ImsServer;

@RunWith(RobolectricTestRunner.class)
public class ImsPdfTest {
    private static final String PIN = "246810";
    private ImsTestSupport ims;
    private ImsServer server;
    private PDFManager pdfs;

    @Before
    public void setUp() throws Exception {
        // The device's MIME table, which Robolectric starts empty.
        Shadows.shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        ims = new ImsTestSupport();
        server = ims.startServer();
        ims.initialize();
        ims.signUp(server, "judy");
        // The certificate must exist before any test signs; await fails the setup if the call
        // never answers.
        await(l -> new CertManager(ims.context).applyCert("judy", PIN, l));
        pdfs = new PDFManager(ims.context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes a PDF with the given number of blank default-size pages to the cache directory and
     * returns the file; try-with-resources closes the document after save.
     */
    private File pdf(String name, int pages) throws Exception {
        File file = new File(ims.context.getCacheDir(), name);
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            document.save(file);
        }
        return file;
    }

    @Test
    public void aPdfIsSignedDownloadedAndVerifiedAndAChangedFileFails() throws Exception {
        File contract = pdf("lease copy 2024.pdf", 1);
        // The random returned for this file identifies it in the later signPDF and downloadPDF
        // calls.
        String random = await(l -> pdfs.randomFromFile("judy", contract, l)).getResultDesc();
        Result signed = await(l -> pdfs.signPDF("judy", PIN, 1, random, "contract", 1, new Rect(100, 300, 300, 200), "同意", l));
        assertEquals("000000", signed.getResultID());
        byte[] file;
        // Both signPDF and downloadPDF answer with JSON whose url field points at the file; the
        // signed bytes are read once and the download must give exactly the same bytes.
        try (InputStream in = new URL(new JSONObject(signed.getResultDesc()).getString("url")).openStream()) {
            file = in.readAllBytes();
        }
        Result download = await(l -> pdfs.downloadPDF("judy", random, l));
        try (InputStream in = new URL(new JSONObject(download.getResultDesc()).getString("url")).openStream()) {
            assertArrayEquals(file, in.readAllBytes());
        }

        // The signed bytes are written under a non-ASCII file name and must verify with 000000.
        File local = new File(ims.context.getCacheDir(), "已签署合同.pdf");
        Files.write(local.toPath(), file);
        assertEquals("000000", await(l -> pdfs.verifyPDFFile("judy", local, l)).getResultID());
        // XOR with 1 flips the lowest bit of byte 200, so a byte 0x30 would become 0x31; with the
        // file changed by one bit, verification must answer 500101.
        file[200] ^= 1;
        Files.write(local.toPath(), file);
        assertEquals("500101", await(l -> pdfs.verifyPDFFile("judy", local, l)).getResultID());
    }

    @Test
    public void collaborativeUsersSignPdfsInBothOfTheServersModes() throws Exception {
        // A11 is set to 1 and the SDK re-initialized before a second user is signed up and given a
        // certificate.
        server.config.put("A11", "1");
        ims.initialize();
        ims.signUp(server, "kim");
        assertEquals("000000", await(l -> new CertManager(ims.context).applyCert("kim", PIN, l)).getResultID());
        File order = pdf("order.pdf", 1);
        // The same random-then-sign sequence runs once with A13 at 0 and once at 1,
        // re-initializing each time; both rounds must sign with 000000.
        for (String serverStarts : new String[]{"0", "1"}) {
            server.config.put("A13", serverStarts);
            ims.initialize();
            String random = await(l -> pdfs.randomFromFile("kim", order, l)).getResultDesc();
            Result signed = await(l -> pdfs.signPDF("kim", PIN, 1, random, "order", 1, new Rect(100, 300, 300, 200), "同意", l));
            assertEquals("000000", signed.getResultID());
        }
    }

    /**
     * Makes a 4x4 RGB PNG whose top-left pixel has the given color and the rest stay black, so
     * different colors give different files and the updated seal can be told apart from the first.
     */
    private File png(String name, int color) throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, color);
        File file = new File(ims.context.getCacheDir(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    public void aSealIsRegisteredUpdatedAndDownloaded() throws Exception {
        File first = png("seal.png", 0xff0000);
        // Registering the same seal number a second time must answer 500202 instead of 000000.
        assertEquals("000000", await(l -> pdfs.registeSealer("judy", PIN, first, 1, "测试公司", l)).getResultID());
        assertEquals("500202", await(l -> pdfs.registeSealer("judy", PIN, first, 1, "测试公司", l)).getResultID());
        File updated = png("seal2.png", 0x0000ff);
        assertEquals("000000", await(l -> pdfs.updateSealer("judy", PIN, updated, 1, "测试公司", l)).getResultID());
        Result seal = await(l -> pdfs.downloadSealer("judy", 1, l));
        // The downloaded seal is the Base64 of the updated PNG's bytes with no line breaks, so it
        // must equal the NO_WRAP encoding exactly.
        assertEquals(Base64.encodeToString(Files.readAllBytes(updated.toPath()), Base64.NO_WRAP), seal.getResultDesc());
    }

    @Test
    public void filesOverTheServersLimitsOrNotPdfAreRefusedOnTheDevice() throws Exception {
        // With A16 at 1 and A17 at 0 and a fresh initialize, the 40-page PDF is expected to get
        // IE1052 and the seal PNG IE1051.
        server.config.put("A16", "1");
        server.config.put("A17", "0");
        ims.initialize();
        File big = pdf("big.pdf", 40);
        File seal = png("seal.png", 0xff0000);
        assertEquals("IE1052", await(l -> pdfs.randomFromFile("judy", big, l)).getResultID());
        assertEquals("IE1051", await(l -> pdfs.registeSealer("judy", PIN, seal, 1, "测试公司", l)).getResultID());
        // setUp added only the pdf extension to the MIME table; this .txt file must get IE1013
        // from randomFromFile.
        File text = new File(ims.context.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "not a pdf".getBytes());
        assertEquals("IE1013", await(l -> pdfs.randomFromFile("judy", text, l)).getResultID());
    }
}
