// Part of the stand-in IMS server: PDF signing and seals. It takes an uploaded PDF, prepares a PDF
// signature with Apache PDFBox (external signing: the SM3 hash with the signer's Z of the signed byte
// range goes to the phone), wraps the phone's SM2 signature in a detached PKCS#7 inside the PDF,
// serves the signed file back, verifies signed PDFs, and keeps seal images per certificate and type.
// In two-party mode with A13=1 the server starts that signature with its share and the phone answers.
package imsserver;

import cn.com.brivotia.mobile.android.Jointer;
import cn.com.brivotia.mobile.android.sign.InfosecSign;
import cn.com.brivotia.mobile.netcert.framework.crypto.CipherUtil;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PdfEndpoints {
    private static final class Pending {
        PDDocument document;
        ExternalSigningSupport signing;
        ByteArrayOutputStream out;
        X509Certificate cert;
        byte[] content;
    }

    private final Map<String, byte[]> uploaded = new ConcurrentHashMap<>();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    public final Map<String, byte[]> signedPdfs = new ConcurrentHashMap<>();
    public final Map<String, String> seals = new ConcurrentHashMap<>();
    private final ImsServer server;

    PdfEndpoints(ImsServer server) {
        this.server = server;
        server.on("/stamper/qrcode/image/get/base64", p -> {
            byte[] pdf = Base64.getDecoder().decode(p.get("file"));
            PDDocument.load(pdf).close();
            String random = server.digits(16);
            uploaded.put(random, pdf);
            Map<String, Object> reply = ImsServer.ok();
            reply.put("random", random);
            return reply;
        });
        server.on("/pdf/getPdfData.do", this::prepare);
        server.on("/pdf/getPdfUrl", this::complete);
        server.on("/pdf/initPdfData.do", p -> {
            Map<String, Object> reply = prepare(p);
            byte[][] init = new Jointer().signHashInitNative(0, Base64.getDecoder().decode((String) reply.get("data")));
            server.signedUser(p).session = init[0];
            reply.put("data", CertEndpoints.b64(init[1]));
            return reply;
        });
        server.on("/pdf/getXTPdfUrl.do", p -> {
            ImsServer.User user = server.signedUser(p);
            p.put("data", CertEndpoints.b64(Jointer.combine(user.share, user.session, Base64.getDecoder().decode(p.get("data")), null)));
            return complete(p);
        });
        server.on("/stamper/sign/pdf/plain/download", p -> {
            byte[] pdf = signedPdfs.get(String.valueOf(p.get("random")));
            if (pdf == null) {
                throw new ImsServer.Refused("500002", "没有该签章文件");
            }
            Map<String, Object> reply = ImsServer.ok();
            reply.put("pdfurl", "pdf/file/" + p.get("random") + ".pdf");
            reply.put("fileHash", hash(pdf));
            reply.put("random", p.get("random"));
            return reply;
        });
        server.on("/sign/pdfSignedVerifyContent.do", p -> {
            String b64 = p.get("signedpdfinhex");
            if (!String.valueOf(b64.length()).equals(p.get("filelength")) || !verify(Base64.getDecoder().decode(b64))) {
                throw new ImsServer.Refused("500101", "PDF验签失败");
            }
            return ImsServer.ok();
        });
        server.on("/stamper/cert/register", p -> seal(p, false));
        server.on("/stamper/cert/update.do", p -> seal(p, true));
        server.on("/stamper/stamper/get", p -> {
            String image = seals.get(p.get("identification") + "|" + p.get("stampertype"));
            if (image == null) {
                throw new ImsServer.Refused("500201", "没有该印章");
            }
            Map<String, Object> reply = ImsServer.ok();
            reply.put("stamperImg", image);
            return reply;
        });
    }

    static String hash(byte[] data) {
        return org.bouncycastle.util.encoders.Hex.toHexString(ImsServer.sm3(data));
    }

    private X509Certificate userCert(Map<String, String> p) throws Exception {
        ImsServer.User user = server.signedUser(p);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", CertEndpoints.BC)
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(p.get("cert"))));
        if (user.cert == null || !user.cert.equals(cert)) {
            throw new ImsServer.Refused("500001", "证书不属于该用户");
        }
        return cert;
    }

    private Map<String, Object> prepare(Map<String, String> p) throws Exception {
        X509Certificate cert = userCert(p);
        byte[] pdf = uploaded.get(String.valueOf(p.get("random")));
        if (pdf == null) {
            throw new ImsServer.Refused("500002", "没有该PDF文件");
        }
        Pending job = new Pending();
        job.cert = cert;
        job.document = PDDocument.load(pdf);
        PDSignature signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
        signature.setReason(p.get("reason"));
        signature.setName(cert.getSubjectX500Principal().getName());
        signature.setSignDate(Calendar.getInstance());
        job.document.addSignature(signature);
        job.out = new ByteArrayOutputStream();
        job.signing = job.document.saveIncrementalForExternalSigning(job.out);
        job.content = ImsServer.readAll(job.signing.getContent());
        pending.put(p.get("random"), job);

        Map<String, Object> reply = ImsServer.ok();
        reply.put("data", CertEndpoints.b64(CipherUtil.SM3WithId(job.content, "1234567812345678".getBytes(), cert.getPublicKey())));
        return reply;
    }

    private Map<String, Object> complete(Map<String, String> p) throws Exception {
        server.signedUser(p);
        String random = String.valueOf(p.get("random"));
        Pending job = pending.remove(random);
        if (job == null) {
            throw new ImsServer.Refused("500002", "没有待签章的PDF");
        }
        try {
            if (!CertEndpoints.verifyRaw(job.cert.getPublicKey(), job.content, Base64.getDecoder().decode(p.get("data")))) {
                throw new ImsServer.Refused("500003", "签名值错误");
            }
            String pkcs7 = new InfosecSign().makeDetachedSignNative(CertEndpoints.b64(job.cert.getEncoded()), p.get("data"), null);
            job.signing.setSignature(Base64.getDecoder().decode(pkcs7));
        } finally {
            job.document.close();
        }
        byte[] signed = job.out.toByteArray();
        signedPdfs.put(random, signed);
        server.files.put("/MAuthServer/pdf/file/" + random + ".pdf", signed);
        Map<String, Object> reply = ImsServer.ok();
        reply.put("url", "/MAuthServer/pdf/file/" + random + ".pdf");
        reply.put("fileHash", hash(signed));
        reply.put("random", random);
        return reply;
    }

    /** Every signature in the PDF verifies over its byte range under a certificate of the server's CA. */
    boolean verify(byte[] pdf) {
        try (PDDocument document = PDDocument.load(pdf)) {
            List<PDSignature> signatures = document.getSignatureDictionaries();
            for (PDSignature signature : signatures) {
                byte[] cms = signature.getContents(pdf);
                if (server.certs.verifySigned(CertEndpoints.b64(cms), signature.getSignedContent(pdf)) == null) {
                    return false;
                }
            }
            return !signatures.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    private Map<String, Object> seal(Map<String, String> p, boolean update) throws Exception {
        X509Certificate cert = userCert(p);
        String image = p.get("picdata");
        if (!CertEndpoints.verifyRaw(cert.getPublicKey(), image.getBytes(), Base64.getDecoder().decode(p.get("picsignature")))) {
            throw new ImsServer.Refused("500203", "印章签名错误");
        }
        String key = cert.getSubjectX500Principal().getName() + "|" + p.get("stampertype");
        if (update != seals.containsKey(key)) {
            throw new ImsServer.Refused("500202", update ? "没有该印章" : "印章已存在");
        }
        seals.put(key, image);
        return ImsServer.ok();
    }
}
