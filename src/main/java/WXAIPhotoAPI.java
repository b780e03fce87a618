/*
 * Client for remote image services: ID photo making, person and head segmentation, and product
 * cropping. Each public operation goes through apiCall, which shrinks the photo so its long edge
 * is at most MaxPhotoEdge and embeds it as base64 in a JSON body with the operation's parameters.
 * apiCall signs the request with HMAC-SHA256 keyed by AppSecret and posts it via httpPost. The
 * reply text is scanned by regex for a status and a result URL, which is then saved to a file or
 * returned as bytes. Segmentation masks are scaled back to the source image's size, and failures
 * are printed and reported as null or false rather than thrown.
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class WXAIPhotoAPI {
    // 接口凭证，由构造函数传入
    private String AppKey = null;               // key
    /**
     * Used as the HMAC key for every request signature, while AppKey travels in the X-Ca-Key
     * header.
     */
    private String AppSecret = null;            // secret

    // 证件照制作
    private final String IDPhotoAPIServer = System.getProperty("WXAIPhotoAPIServer", "https://alidphoto.aisegment.com");
    /**
     * The same WXAIPhotoAPIServer system property overrides the default base of all four servers,
     * so setting it points every operation at one host; apiCall appends each URI to its base.
     */
    private final String IDPhotoAPIUri = "/idphoto/make";

    // 人体分割
    private final String ImageSegAPIServer = System.getProperty("WXAIPhotoAPIServer", "https://aliapi.aisegment.com");
    private final String SegAlphaAPIUri = "/segment/alpha";

    // 头部分割
    private final String PersonSegAPIServer = System.getProperty("WXAIPhotoAPIServer", "https://person.market.alicloudapi.com");
    private final String PersonHeadSegAPIUri = "/segment/person/head";

    // 电商商品裁剪
    private final String CommodityCropAPIServer = System.getProperty("WXAIPhotoAPIServer", "https://ecimage.market.alicloudapi.com");
    private final String CommodityCropAPIUri = "/commodity/crop";

    // 最大分辨率
    private final int MaxPhotoEdge = 2000;          // 最大长宽

    /**
     * Stores the credentials as given; they are first used when apiCall signs a request.
     */
    public WXAIPhotoAPI(String appkey, String appsecret){
        AppKey = appkey;
        AppSecret = appsecret;
    }

    /**
     * Emits two lowercase hex digits per byte, padding values below 0x10 with a leading zero, so
     * {0x0A, 0xFF} gives "0aff"; a null array gives an empty string.
     */
    private String byteArrayToHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; b != null && i < b.length; i++) {
            String temp = Integer.toHexString(b[i] & 0xFF);
            if (temp.length() == 1) sb.append('0');
            sb.append(temp);
        }
        return sb.toString().toLowerCase();
    }

    /**
     * Key and message bytes come from the platform default charset via getBytes().
     */
    private byte[] sha256HMAC(String message, String secret) throws Exception {
        Mac sha256HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
        sha256HMAC.init(secretKey);
        return sha256HMAC.doFinal(message.getBytes());
    }

    /**
     * Digests the UTF-8 bytes of text; apiCall base64-encodes this digest for both the Content-MD5
     * header and the string to sign.
     */
    private byte[] md5Hash(String text) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(text.getBytes("UTF8"));
        return md5.digest();
    }

    /**
     * Standard base64 alphabet with padding and no line breaks.
     */
    private String base64(byte[] bytes){
        byte[] encoded = Base64.getEncoder().encode(bytes);
        return new String(encoded);
    }

    // 图片预处理，长边缩放到MaxPhotoEdge
    public byte[] resizeAndReadImage(File file, Boolean[] resized) throws IOException {
        // Returns the file's own bytes when the long edge is at most MaxPhotoEdge, and otherwise a
        // JPEG re-encoded at the reduced size. resized[0] reports which case applied, and null is
        // returned on any exception, including an undecodable file.
        ByteArrayOutputStream outStream = null;
        try {
            BufferedImage bufferedImg = ImageIO.read(file);
            int iw = bufferedImg.getWidth();
            int ih = bufferedImg.getHeight();
            int maxlen = Math.max(iw, ih);
            if (maxlen <= MaxPhotoEdge){
                FileInputStream photoStream = new FileInputStream(file);
                byte[] bytes = new byte[(int)file.length()];
                photoStream.read(bytes); // read file into bytes[]
                photoStream.close();
                if (resized != null) resized[0] = false;
                return bytes;
            }
            // Scales both sides by one factor so the long edge becomes MaxPhotoEdge, e.g.
            // 4000x3000 gives ratio 0.5 and a 2000x1500 target; the int casts truncate fractions.
            float ratio = (float)(MaxPhotoEdge) / maxlen;
            int tw = (int)(iw * ratio);
            int th = (int)(ih * ratio);

            // TYPE_INT_RGB drops any alpha channel, which JPEG could not store anyway.
            BufferedImage dstBufferedImage = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
            dstBufferedImage.getGraphics().drawImage(bufferedImg, 0, 0, tw, th, null);

            outStream = new ByteArrayOutputStream();
            ImageIO.write(dstBufferedImage, "JPEG", outStream);
            if (resized != null) resized[0] = true;
            return outStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            if (outStream != null) outStream.close();
        }
    }

    // 检查alpha大小，恢复成原始大小
    public byte[] checkAndResumeAlphaSize(File originalImageFile, byte[] alphaBytes) throws IOException {
        // Undoes the shrink done before upload. A mask smaller than the original file is redrawn
        // to the original width and height and re-encoded as PNG. Matching sizes return the same
        // array untouched, and null signals a failure.
        ByteArrayOutputStream outStream = null;
        try {
            BufferedImage bufferedImg = ImageIO.read(originalImageFile);

            BufferedImage abi = ImageIO.read(new ByteArrayInputStream(alphaBytes));

            int iw = bufferedImg.getWidth();
            int ih = bufferedImg.getHeight();
            int aw = abi.getWidth();
            int ah = abi.getHeight();
            if (iw == aw && ih == ah) return alphaBytes;

            System.out.println("缩放：" + originalImageFile.getPath());

            // Keeps the mask's own image type for the enlarged copy.
            BufferedImage dstBufferedImage = new BufferedImage(iw, ih, abi.getType());
            dstBufferedImage.getGraphics().drawImage(abi, 0, 0, iw, ih, null);

            outStream = new ByteArrayOutputStream();
            ImageIO.write(dstBufferedImage, "PNG", outStream);
            return outStream.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            if (outStream != null) outStream.close();
        }
    }


    /**
     * Returns the whole response body with every line ending in CRLF. On a non-200 status it
     * prints the status and all headers and returns the error body instead, if one exists. Null
     * means an IOException occurred or there was no error body.
     */
    private String httpPost(String httpUrl, Map<String, String> heads, String postData) {
        HttpURLConnection url_con = null;
        InputStream in = null;
        OutputStream out = null;
        BufferedReader rd = null;
        String result = null;

        try {
            // create connection
            URL url = new URL(httpUrl);
            url_con = (HttpURLConnection) url.openConnection();
            url_con.setRequestMethod("POST");
            // Allows 15 s to connect and 60 s to read the response.
            url_con.setConnectTimeout(15000);
            url_con.setReadTimeout(60000);
            url_con.setDoOutput(true);

            // headers
            if (heads != null) {
                for (Map.Entry<String, String> e : heads.entrySet()) {
                    url_con.setRequestProperty(e.getKey(), e.getValue());
                }
            }

            // writes post data
            out = url_con.getOutputStream();
            out.write(postData.getBytes());
            // getResponseCode completes the request with the body already written and waits for
            // the reply status.
            if (url_con.getResponseCode() == 200 ){
                in = url_con.getInputStream();
                rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuffer temp = new StringBuffer();
                String line = null;
                while ((line = rd.readLine()) != null) {
                    temp.append(line);
                    temp.append("\r\n");
                }
                result = temp.toString();
            }else {
                System.out.println("bad status code:" + url_con.getResponseCode());
                Map<String, List<String>> headerFields = url_con.getHeaderFields();
                Set<Map.Entry<String, List<String>>> entrySet = headerFields.entrySet();
                for (Map.Entry<String, List<String>> entry : entrySet) {
                    String headerFieldKey = entry.getKey();
                    List<String> headerFieldValue = entry.getValue();
                    System.out.println("Key : " + headerFieldKey + " ,Value : " + headerFieldValue);
                }
                in = url_con.getErrorStream();
                if (in != null){
                    rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuffer temp = new StringBuffer();
                    String line = null;
                    while ((line = rd.readLine()) != null) {
                        temp.append(line);
                        temp.append("\r\n");
                    }
                    result = temp.toString();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != rd) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            url_con.disconnect();
        }
        return result;
    }

    /**
     * Copies the stream to its end in 1 KB chunks; the caller still owns and closes the stream.
     */
    public static byte[] readInputStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Plain GET with a 10 s connect timeout and a browser-like User-Agent; getInputStream throws
     * IOException for statuses of 400 or above.
     */
    public static byte[] downloadFromUrl(String url) throws IOException {
        URL url1 = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
        conn.setConnectTimeout(10 * 1000);
        conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
        InputStream inputStream = conn.getInputStream();
        byte[] data = readInputStream(inputStream);

        if (inputStream != null) {
            inputStream.close();
        }
        return data;
    }

    /**
     * Replaces any existing file at path with the downloaded bytes.
     */
    public static void downloadToFile(String url, String path) throws IOException {
        byte[] data = downloadFromUrl(url);

        File imageFile = new File(path);

        FileOutputStream outStream = new FileOutputStream(imageFile);
        outStream.write(data);
        if (outStream != null) {
            outStream.close();
        }
    }

    /**
     * Delegates to the JVM's default hostname verifier, so it accepts exactly the hosts that
     * verifier accepts.
     */
    final static HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Finds the first "key": anywhere in the text and captures characters up to a comma, brace,
     * bracket, pipe or parenthesis. It then trims the capture and strips one surrounding quote,
     * e.g. {"status":"0","result":"u"} yields 0 for status. Nesting is ignored, and no match gives
     * null.
     */
    private String extractValueFromJsonString(String jsonString, String key){
        String pattern = "\""+key+"\":([^(,|\\}|\\])]*)";

        Matcher m = Pattern.compile(pattern).matcher(jsonString);
        if (m.find( )) {
            String re = m.group(1).trim();
            if (re.startsWith("\"")) re = re.substring(1);
            if (re.endsWith("\"")) re = re.substring(0, re.length()-1);
            return re;
        }else {
            return null;
        }
    }

    private String apiCall(String url, String uri, String imageFilePath, Map<String, String> params) {

        try {

            File imageFile = new File(imageFilePath);
            // One-element array serves as an out parameter filled by resizeAndReadImage.
            Boolean[] resized = new Boolean[1];
            byte[] photoBytes = resizeAndReadImage(imageFile, resized);
            if (photoBytes == null) return null;

            String img64 = base64(photoBytes);

            String fileName = imageFile.getName();
            // The type sent is the text after the last dot of the file name; a name with no dot
            // sends the whole name.
            String suffix = fileName.substring(fileName.lastIndexOf(".") + 1).replace(".", "");
            // 缩放后的图片已重新编码为JPEG
            if (resized[0]) suffix = "jpg";

            // Parameters become quoted JSON members in map iteration order. The signature hashes
            // this exact body text, so the posted body must not be rebuilt or reformatted
            // afterwards.
            String par = "";
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (par.length() > 0) par += ",";
                    par += String.format("\"%s\":\"%s\"", e.getKey(), e.getValue());
                }
            }

            if (par.length() > 0) par += ",";
            // With params {spec: x} the body becomes {"spec":"x","photo":"<base64>","type":"jpg"}.
            String bodyTmp = "{" + par +"\"photo\":\"" + img64 + "\",\"type\":\"" + suffix + "\"}";

            final String method = "POST";
            final String accept = "application/json";
            final String contentType = "application/octet-stream; charset=utf-8";
            // Newline-joined fields: method, Accept, body MD5, Content-Type, an empty headers
            // field and the URI path. The first four repeat the headers set below, so any change
            // to one must be made in both places.
            String stringToSign = method + '\n' +
                    accept + '\n' +
                    base64(md5Hash(bodyTmp)) + '\n' +
                    contentType + '\n' +
                    "" + '\n' + // headers
                    "" + uri; // urlPath
            String signature = base64(sha256HMAC(stringToSign, AppSecret));

            //获取Http头
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Accept", accept);
            // Same digest as in stringToSign, recomputed from the same body.
            headers.put("Content-MD5", base64(md5Hash(bodyTmp)));
            headers.put("Content-Type", contentType);
            headers.put("X-Ca-Key", AppKey);
            headers.put("X-Ca-Signature", signature);

            String text = httpPost(url + uri, headers, bodyTmp);
            // Error bodies from non-200 replies also arrive here as text, and callers then read
            // their status field.
            if (text != null) {

                return text;
            }else {
                System.out.println("httpPost call fail");
                return null;
            }

        }catch(Exception e){
            System.out.println("Exception:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }


    // 制作证件照
    // imagePath 待处理图片路径
    // spec 制式
    // bk 背景色
    // outPath 保存路径
    public Boolean idPhotoMake(String imagePath, String spec, String bk, String outPath) {

        try {

            Map<String, String> params = new HashMap<String, String>();
            params.put("spec", spec);
            // bk is left out of the request when null or empty.
            if (bk != null && !bk.equals("")) params.put("bk", bk);

            String text = apiCall(IDPhotoAPIServer, IDPhotoAPIUri, imagePath, params);
            if (text == null) return false;

            String status = extractValueFromJsonString(text, "status");

            // Only status 0 counts as success; outPath is written only when a result URL is found.
            if (status.equals("0")){
                String picUrl = extractValueFromJsonString(text, "result");
                if (picUrl != null) downloadToFile(picUrl, outPath);
                return true;
            }else{
                System.out.println("bad status:" + status);
                return false;
            }

        }catch(Exception e){
            System.out.println("Exception:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    // 人体分割
    public byte[] personSeg(String imagePath) {

        try {

            String text = apiCall(ImageSegAPIServer, SegAlphaAPIUri, imagePath, null);
            if (text == null) return null;

            String status = extractValueFromJsonString(text, "status");

            // On status 0 the alpha mask URL is downloaded and scaled to the size of the file at
            // imagePath. The mask then lines up pixel for pixel with it, as
            // ImageAlphaUtils.rgb2Rgba requires.
            if (status.equals("0")){
                String picUrl = extractValueFromJsonString(text, "alpha");
                byte[] bytes = null;
                if (picUrl != null) bytes = downloadFromUrl(picUrl);
                if (bytes == null) return null;

                bytes = checkAndResumeAlphaSize(new File(imagePath), bytes);
                return bytes;
            }else{
                System.out.println("bad status:" + status);
                return null;
            }

        }catch(Exception e){
            System.out.println("Exception:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    // 头部分割
    public byte[] personHeadSeg(String imagePath) {

        try {

            // Same flow as personSeg, sent to the head-segmentation path.
            String text = apiCall(PersonSegAPIServer, PersonHeadSegAPIUri, imagePath, null);
            if (text == null) return null;

            String status = extractValueFromJsonString(text, "status");

            if (status.equals("0")){
                String picUrl = extractValueFromJsonString(text, "alpha");
                byte[] bytes = null;
                if (picUrl != null) bytes = downloadFromUrl(picUrl);
                if (bytes == null) return null;
                bytes = checkAndResumeAlphaSize(new File(imagePath), bytes);
                return bytes;
            }else{
                System.out.println("bad status:" + status);
                return null;
            }

        }catch(Exception e){
            System.out.println("Exception:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }


    // 商品裁剪
    // imagePath 待处理图片路径
    // outputSize 输出尺寸 [宽, 高]
    // objectRatio 输出物体占输出图像尺寸的比例
    // paddingMode 输出图像数值缺省的计算方法
    // outPath 保存路径
    public Boolean commodityCrop(String imagePath, int[] outputSize, float objectRatio, int paddingMode, String outPath) {

        try {

            Map<String, String> params = new HashMap<String, String>();
            // outputSize needs at least two entries, sent as width x height, so {800, 600} becomes
            // "800x600"; the other numbers are sent as their decimal strings.
            params.put("output_size", outputSize[0] + "x" + outputSize[1]);
            params.put("object_ratio", String.valueOf(objectRatio));
            params.put("padding_mode", String.valueOf(paddingMode));

            String text = apiCall(CommodityCropAPIServer, CommodityCropAPIUri, imagePath, params);
            if (text == null) return false;

            String status = extractValueFromJsonString(text, "status");

            // Only status 0 counts as success; the cropped image is saved only when a result URL
            // is present.
            if (status.equals("0")){
                String picUrl = extractValueFromJsonString(text, "result");
                if (picUrl != null) downloadToFile(picUrl, outPath);
                return true;
            }else{
                System.out.println("bad status:" + status);
                return false;
            }

        }catch(Exception e){
            System.out.println("Exception:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
}
