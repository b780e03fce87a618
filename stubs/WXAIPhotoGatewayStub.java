/*
 * 远程 AI 照片 API 网关的替身（stand-in），不是真正的服务。
 * 真正的网关及其 AI 模型在这里无法访问；本文件只按 WXAIPhotoAPI 发送和读取的内容，
 * 做网关签名校验，并用简单的图像规则代替 AI 模型：
 *   背景色 = 图像四边像素的平均色，与背景色距离超过阈值的像素为前景。
 * 启动：java stubs/WXAIPhotoGatewayStub.java PORT APPKEY APPSECRET
 * 客户端：java -DWXAIPhotoAPIServer=http://127.0.0.1:PORT ...
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WXAIPhotoGatewayStub {

    // 前景阈值：与背景色的 RGB 距离
    private static final int Threshold = 60;

    // 证件照规格：ID -> {宽, 高}，及其默认背景
    private static final Map<String, int[]> Specs = Map.of("1", new int[]{295, 413}, "2", new int[]{413, 579});
    private static final Map<String, String> SpecBackgrounds = Map.of("1", "white", "2", "blue");

    // 背景颜色，*_gradual 为从上到下渐变到白色
    private static final Map<String, Color> BKColors = Map.of(
            "white", Color.WHITE,
            "blue", new Color(67, 142, 219),
            "red", new Color(255, 0, 0),
            "blue_gradual", new Color(67, 142, 219),
            "red_gradual", new Color(255, 0, 0),
            "gray_gradual", new Color(128, 128, 128));

    private final String appKey;
    private final String appSecret;

    // 结果文件：路径 -> 内容
    private final Map<String, byte[]> results = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    private WXAIPhotoGatewayStub(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    // 在本机回环地址上启动，port 为 0 时取空闲端口
    public static HttpServer start(int port, String appKey, String appSecret) throws IOException {
        final WXAIPhotoGatewayStub stub = new WXAIPhotoGatewayStub(appKey, appSecret);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                stub.handle(exchange);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.out.println("用法：java stubs/WXAIPhotoGatewayStub.java PORT APPKEY APPSECRET");
            return;
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        InetSocketAddress address = server.getAddress();
        System.out.println("http://" + address.getAddress().getHostAddress() + ":" + address.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();

        // 下载结果
        if (exchange.getRequestMethod().equals("GET")) {
            byte[] bytes = results.get(path);
            if (bytes == null) {
                reply(exchange, 404, "not found: " + path);
            } else {
                reply(exchange, 200, bytes);
            }
            return;
        }

        if (!path.equals("/segment/alpha") && !path.equals("/segment/person/head")
                && !path.equals("/idphoto/make") && !path.equals("/commodity/crop")) {
            reply(exchange, 404, "not found: " + path);
            return;
        }

        // 网关校验
        String refused = checkRequest(exchange.getRequestHeaders(), path, body);
        if (refused != null) {
            exchange.getResponseHeaders().set("X-Ca-Error-Message", refused);
            reply(exchange, 403, refused);
            return;
        }

        Map<String, String> params = parseJson(new String(body, StandardCharsets.UTF_8));
        String answer;
        try {
            BufferedImage photo = ImageIO.read(new ByteArrayInputStream(
                    Base64.getDecoder().decode(params.getOrDefault("photo", ""))));
            if (photo == null) throw new IllegalArgumentException("无法识别的图片");

            if (path.equals("/segment/alpha")) {
                answer = store(exchange, "alpha", "png", mask(photo, false));
            } else if (path.equals("/segment/person/head")) {
                answer = store(exchange, "alpha", "png", mask(photo, true));
            } else if (path.equals("/idphoto/make")) {
                answer = store(exchange, "result", "jpg", idPhoto(photo, params.get("spec"), params.get("bk")));
            } else {
                answer = store(exchange, "result", "png", commodityCrop(photo,
                        params.get("output_size"), params.get("object_ratio"), params.get("padding_mode")));
            }
        } catch (IllegalArgumentException | IOException e) {
            answer = "{\"status\":1,\"message\":\"" + String.valueOf(e.getMessage()).replace('"', '\'') + "\"}";
        }
        reply(exchange, 200, answer);
    }

    // 与 WXAIPhotoAPI.apiCall 相同的签名串；不通过时返回原因
    private String checkRequest(Headers headers, String path, byte[] body) {
        try {
            if (!appKey.equals(headers.getFirst("X-Ca-Key"))) return "Invalid AppKey";

            String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
            if (!md5.equals(headers.getFirst("Content-MD5"))) return "Invalid Content-MD5";

            String stringToSign = "POST\n" + headers.getFirst("Accept") + "\n" + md5 + "\n"
                    + headers.getFirst("Content-Type") + "\n\n" + path;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
            if (!signature.equals(headers.getFirst("X-Ca-Signature"))) return "Invalid Signature";
            return null;
        } catch (Exception e) {
            return "Invalid Request";
        }
    }

    // 客户端发送的是扁平 JSON，值都是字符串
    private static Map<String, String> parseJson(String json) {
        Map<String, String> params = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\":\"([^\"]*)\"").matcher(json);
        while (m.find()) {
            params.put(m.group(1), m.group(2));
        }
        return params;
    }

    // 保存结果，返回指向本服务的下载地址
    private String store(HttpExchange exchange, String key, String format, BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        String path = "/result/" + lastId.incrementAndGet() + "." + format;
        results.put(path, out.toByteArray());
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
        return "{\"status\":0,\"" + key + "\":\"" + url + "\"}";
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        reply(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // 背景色：四边像素的平均色
    private static Color background(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x > 0 && y > 0 && x < w - 1 && y < h - 1) continue;
                int c = img.getRGB(x, y);
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
                n++;
            }
        }
        return new Color((int) (r / n), (int) (g / n), (int) (b / n));
    }

    // 前景：与背景色距离超过阈值的像素
    private static boolean[] foreground(BufferedImage img) {
        Color bg = background(img);
        int w = img.getWidth();
        int h = img.getHeight();
        boolean[] fg = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                int dr = ((c >> 16) & 0xff) - bg.getRed();
                int dg = ((c >> 8) & 0xff) - bg.getGreen();
                int db = (c & 0xff) - bg.getBlue();
                fg[y * w + x] = dr * dr + dg * dg + db * db > Threshold * Threshold;
            }
        }
        return fg;
    }

    // 前景外接矩形 {x0, y0, x1, y1}（含边界），没有前景时报错
    private static int[] box(boolean[] fg, int w) {
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int i = 0; i < fg.length; i++) {
            if (!fg[i]) continue;
            box[0] = Math.min(box[0], i % w);
            box[1] = Math.min(box[1], i / w);
            box[2] = Math.max(box[2], i % w);
            box[3] = Math.max(box[3], i / w);
        }
        if (box[2] < 0) throw new IllegalArgumentException("未检测到前景");
        return box;
    }

    // 人体分割：前景 255，其余 0；头部分割只保留前景外接矩形的上三分之一
    private static BufferedImage mask(BufferedImage img, boolean headOnly) {
        int w = img.getWidth();
        int h = img.getHeight();
        boolean[] fg = foreground(img);
        int bottom = h;
        if (headOnly) {
            int[] box = box(fg, w);
            bottom = box[1] + (box[3] - box[1] + 1) / 3;
        }
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < bottom; y++) {
            for (int x = 0; x < w; x++) {
                if (fg[y * w + x]) mask.getRaster().setSample(x, y, 0, 255);
            }
        }
        return mask;
    }

    // 证件照：前景外接矩形留边后加宽或加高到规格的宽高比，缩放到规格尺寸，背景换成 bk
    private static BufferedImage idPhoto(BufferedImage img, String spec, String bk) {
        int[] size = Specs.get(String.valueOf(spec));
        if (size == null) throw new IllegalArgumentException("未知规格：" + spec);
        if (bk == null) bk = SpecBackgrounds.get(spec);
        Color top = BKColors.get(bk);
        if (top == null) throw new IllegalArgumentException("未知背景色：" + bk);
        Color bottom = bk.endsWith("_gradual") ? Color.WHITE : top;

        int w = img.getWidth();
        int h = img.getHeight();
        boolean[] fg = foreground(img);
        int[] box = box(fg, w);
        double cw = (box[2] - box[0] + 1) * 1.2;
        double ch = (box[3] - box[1] + 1) * 1.2;
        double aspect = (double) size[0] / size[1];
        if (cw / ch < aspect) {
            cw = ch * aspect;
        } else {
            ch = cw / aspect;
        }
        double x0 = (box[0] + box[2] + 1 - cw) / 2;
        double y0 = (box[1] + box[3] + 1 - ch) / 2;

        BufferedImage out = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size[1]; y++) {
            float t = size[1] > 1 ? (float) y / (size[1] - 1) : 0;
            int bkRGB = new Color(
                    (int) (top.getRed() + (bottom.getRed() - top.getRed()) * t),
                    (int) (top.getGreen() + (bottom.getGreen() - top.getGreen()) * t),
                    (int) (top.getBlue() + (bottom.getBlue() - top.getBlue()) * t)).getRGB();
            int sy = (int) Math.floor(y0 + (y + 0.5) * ch / size[1]);
            for (int x = 0; x < size[0]; x++) {
                int sx = (int) Math.floor(x0 + (x + 0.5) * cw / size[0]);
                boolean inside = sx >= 0 && sy >= 0 && sx < w && sy < h && fg[sy * w + sx];
                out.setRGB(x, y, inside ? img.getRGB(sx, sy) : bkRGB);
            }
        }
        return out;
    }

    // 商品裁剪：前景外接矩形按较紧的一边占画布 object_ratio，居中；padding_mode 0 白色补边，1 原图背景色补边
    private static BufferedImage commodityCrop(BufferedImage img, String outputSize, String objectRatio, String paddingMode) {
        Matcher m = Pattern.compile("(\\d{1,4})x(\\d{1,4})").matcher(String.valueOf(outputSize));
        if (!m.matches()) throw new IllegalArgumentException("输出尺寸错误：" + outputSize);
        int ow = Integer.parseInt(m.group(1));
        int oh = Integer.parseInt(m.group(2));
        if (ow < 1 || oh < 1 || ow > 2000 || oh > 2000) throw new IllegalArgumentException("输出尺寸错误：" + outputSize);
        float ratio = Float.parseFloat(String.valueOf(objectRatio));
        if (!(ratio > 0 && ratio <= 1)) throw new IllegalArgumentException("商品占比错误：" + objectRatio);
        if (!"0".equals(paddingMode) && !"1".equals(paddingMode)) throw new IllegalArgumentException("补边模式错误：" + paddingMode);

        int[] box = box(foreground(img), img.getWidth());
        int bw = box[2] - box[0] + 1;
        int bh = box[3] - box[1] + 1;
        double scale = Math.min(ow * ratio / bw, oh * ratio / bh);
        int dw = (int) Math.round(bw * scale);
        int dh = (int) Math.round(bh * scale);
        int dx = (ow - dw) / 2;
        int dy = (oh - dh) / 2;

        BufferedImage out = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(paddingMode.equals("1") ? background(img) : Color.WHITE);
        g.fillRect(0, 0, ow, oh);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, dx, dy, dx + dw, dy + dh, box[0], box[1], box[2] + 1, box[3] + 1, null);
        g.dispose();
        return out;
    }
}
