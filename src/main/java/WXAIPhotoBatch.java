/*
 * Walks a source directory tree, sends each jpg, jpeg or png file to the photo API call chosen by
 * apiName, and writes the result under the destination directory at the same relative path. main
 * parses "--key value" arguments, builds the API client and the batch object, sets the ID-photo
 * spec, then calls process. process recurses through the directories and calls apiCall for each
 * file. apiCall picks the output path, can skip files whose output already decodes as an image,
 * and reports each outcome to the listener or to standard output. The setters must run before
 * process, because apiCall reads the spec and crop fields for every file.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 批量证件照处理工具
 */
public class WXAIPhotoBatch {

    /**
     * Relative paths are made by cutting srcDir.length() characters off each walked file path, so
     * this string must match the prefix of those paths.
     */
    private String      srcDir          = null;
    private String      dstDir          = null;
    private String      specID          = null;
    private String      bkColor         = null;
    private int[]       outputSize      = null;
    /**
     * objectRatio, paddingMode and outputSize are read only by the commoditycrop branch.
     */
    private float       objectRatio     = 0.9f;
    private int         paddingMode     = 0;

    private WXAIPhotoAPI api            = null;
    private String       apiName        = null;
    /**
     * When true, a file is skipped if its output path already holds a file that ImageIO can
     * decode.
     */
    private Boolean      isBreakContinue= true;

    /**
     * skipped is true only in the resume case, and success is then always true; onComplite runs
     * once, after the whole walk finishes without throwing.
     */
    public interface Listener{
        void onFileProcessed(String filePath, Boolean success, Boolean skipped);
        void onComplite();
    }
    private Listener listener           = null;

    /**
     * 创建批量处理工具
     * @param srcDir            源图片路径
     * @param dstDir            保存结果文件路径
     * @param api               WXAIPhotoAPI实例
     * @param apiName           API名称(idphoto|personseg|commoditycrop|headseg)
     * @param isBreakContinue   断点继续
     */
    public WXAIPhotoBatch(String srcDir, String dstDir, WXAIPhotoAPI api, String apiName, Boolean isBreakContinue){
        this.srcDir = srcDir;
        this.dstDir = dstDir;

        this.api = api;
        this.apiName = apiName;
        this.isBreakContinue = isBreakContinue;
    }

    /**
     * 设置证件照规格
     * @param specID    规格ID
     * @param bkColor   背景色
     */
    public void setIdPhotoSpec(String specID, String bkColor){
        this.specID = specID;
        this.bkColor = bkColor;
    }

    /**
     * 设置商品抠图参数,见WXAIPhotoAPI.commodityCrop注释说明
     */
    public void setCommidtyCropArgs(int[] outputSize, float objectRatio, int paddingMode){
        this.outputSize = outputSize;
        this.objectRatio = objectRatio;
        this.paddingMode = paddingMode;
    }

    /**
     * 设置监听器，处理进度等信息
     */
    public void setListener(Listener listener){
        this.listener = listener;
    }

    /**
     * 判断文件是不是图片
     */
    private Boolean photoFileValid(String path){
        File file = new File(path);
        if (!file.exists()) return false;

        try {
            if (ImageIO.read(file) == null) return false;
            return true;
        } catch (Exception e){
            return false;
        }
    }

    private void apiCall(File file){

        String fileName = file.getName();
        int nameSplitOffset = fileName.lastIndexOf(".");
        // An offset of 0 or below skips names with no dot and names that start with one, e.g.
        // ".png" gives 0.
        if (nameSplitOffset <= 0) return;

        String ext = fileName.substring(nameSplitOffset + 1).toLowerCase();
        // The extension is lower-cased first, so "A.JPG" is accepted.
        if (!ext.equals("jpg") && !ext.equals("jpeg") && !ext.equals("png")) return;

        //源文件相对路径
        String fileRelPath = file.getPath().substring(this.srcDir.length());
        if (fileRelPath.startsWith(File.separator)) fileRelPath = fileRelPath.substring(File.separator.length());

        //保存目录
        String dstDir = this.dstDir;
        // A trailing separator is removed so that one separator joins the parts: "/out/" with
        // "a/b.png" gives "/out/a/b.png".
        if (dstDir.endsWith(File.separator)) dstDir = dstDir.substring(0, dstDir.length() - File.separator.length());
        String dstFilePath = dstDir + File.separator + fileRelPath;
        File dstFile = new File(dstFilePath);
        File dstDirFile = new File(dstFile.getParent());
        if (!dstDirFile.exists()){
            dstDirFile.mkdirs();
        }

        String nameWithoutExt = fileName.substring(0, nameSplitOffset);
        String dstPath;
        // A null or "idphoto" name writes ".jpg" and every other name writes ".png", so "b.png"
        // becomes "b.jpg" under idphoto.
        if(apiName==null || apiName.equalsIgnoreCase("idphoto")){
            dstPath = dstDirFile.getPath() + File.separator + nameWithoutExt + ".jpg";
        } else {
            dstPath = dstDirFile.getPath() + File.separator + nameWithoutExt + ".png";
        }

        //断点继续
        if(isBreakContinue==true && photoFileValid(dstPath)){
            if (listener != null) listener.onFileProcessed(file.getPath(), true, true);
            return;
        }

        //处理
        Boolean status = false;
        if(apiName == null || apiName.equalsIgnoreCase("idphoto")){
            status = this.api.idPhotoMake(file.getPath(), this.specID, this.bkColor, dstPath);
        } else if(apiName.equalsIgnoreCase("personseg")){
            // personseg and headseg return mask bytes, where null means the call failed; the mask
            // is merged with the source into an RGBA PNG.
            byte[] dstBytes = this.api.personSeg(file.getPath());
            if(dstBytes == null){
                status = false;
            } else {
                status = compositePNG(file, dstBytes, new File(dstPath));
            }
        } else if(apiName.equalsIgnoreCase("commoditycrop")){
            status = this.api.commodityCrop(file.getPath(),
                    this.outputSize, this.objectRatio, this.paddingMode, dstPath);
        } else if(apiName.equalsIgnoreCase("headseg")){
            byte[] dstBytes = this.api.personHeadSeg(file.getPath());
            if(dstBytes == null){
                status = false;
            } else {
                status = compositePNG(file, dstBytes, new File(dstPath));
            }
        }

        // 日志
        if (listener != null){
            listener.onFileProcessed(file.getPath(), status, false);
        } else {
            if (status.equals(false)){
                System.out.println("处理失败：" + fileRelPath);
            } else {
                System.out.println("处理成功：" + fileRelPath);
            }
        }
    }

    /**
     * Returns null when reading throws IOException or ImageIO finds no reader for the format.
     */
    public static BufferedImage readImage(String path) {
        File file = new File(path);
        BufferedImage image = null;
        try {
            image = ImageIO.read(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Decodes the source and the mask, joins them through ImageAlphaUtils.rgb2Rgba and writes PNG;
     * an IOException at any step gives false.
     */
    private Boolean compositePNG(File srcImageFile, byte[] dstBytes, File dstImageFile){

        try {
            BufferedImage src = ImageIO.read(srcImageFile);
            BufferedImage mask = ImageIO.read(new ByteArrayInputStream(dstBytes));

            BufferedImage png = ImageAlphaUtils.rgb2Rgba(src, mask);
            ImageIO.write(png, "png", dstImageFile);
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Depth-first walk in listFiles order; a bad root throws, while a null listing skips that
     * directory silently.
     */
    private void walkDirectory(File file) throws IOException {
        if (!file.exists()) {
            throw new IllegalArgumentException("目录：" + file + "不存在.");
        }
        if (!file.isDirectory()) {
            throw new IllegalArgumentException(file + "不是目录。");
        }

        File[] files = file.listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (f.isDirectory()) {
                    walkDirectory(f);
                } else {
                    apiCall(f);
                }
            }
        }
    }

    public void process() throws IOException {
        File dir = new File(this.srcDir);
        walkDirectory(dir);
        if (listener != null) listener.onComplite();
    }

    /**
     * Each "--key" takes the next token as its value even if it starts with "--"; a final key gets
     * "". ["--srcdir","in","--x"] gives {srcdir=in, x=""}.
     */
    private static Map<String, String> parseArgs(String[] args) {
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("--")) {
                String key = arg.substring(2);
                String value = "";
                if (i < args.length - 1) value = args[++i];
                result.put(key, value);
            }
        }

        return result;
    }

    private static void printHelp(){
        System.out.println("参数列表：\n" +
                "    --srcdir 待处理图片目录，必填\n" +
                "    --dstDir 存放结果文件的目录，必填\n" +
                "    --spec 证件照规格，必填\n" +
                "    --bgcolor 证件照背景（blue|red|white)，可选，不填写则为规格默认值\n" +
                "    --appkey appKey，必填\n" +
                "    --appsecret appSecret，必填\n" +
                "    --apiname API名字(idphoto|personseg|headseg)，默认idphoto\n");
    }

    public static void main(String[] args) {
        Map<String, String> opts = parseArgs(args);

        // Lookups are case-sensitive, so the destination must be passed as "--dstDir" while the
        // other keys are lower case.
        String srcDir = opts.get("srcdir");
        String dstDir = opts.get("dstDir");
        String spec = opts.get("spec");
        String bgcolor = opts.get("bgcolor");

        String appKey = opts.get("appkey");
        String appSecret = opts.get("appsecret");

        String apiname = opts.get("apiname");
        // spec is required even when apiname is not idphoto; bgcolor and apiname may be absent.
        if (srcDir == null || dstDir == null || spec == null ||
                appKey == null || appSecret == null){
            printHelp();
            return;
        }

        try {
            WXAIPhotoAPI api = new WXAIPhotoAPI(appKey, appSecret);

            // Resume is always on here, and crop arguments are never set, so commoditycrop would
            // use a null size, ratio 0.9 and padding 0.
            WXAIPhotoBatch batch = new WXAIPhotoBatch(srcDir, dstDir, api, apiname, true);
            batch.setIdPhotoSpec(spec, bgcolor);
            batch.process();

        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
