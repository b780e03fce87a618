/*
 * Builds a fixed-size Swing window that collects credentials, an API choice, input and output
 * directories and per-API options, then runs a batch job on a background thread. buildUI lays out
 * the controls through the buildTextInput, buildDirInput, buildComboBox and addLabel helpers and
 * stores them in fields that onStart reads later. The start button calls onStart, which checks the
 * fields and hands the values to launchThread. The button stays disabled until the batch
 * listener's completion callback re-enables it, or until an exception thrown by process does.
 * Progress text reaches the shared message area through showMsg, which queues each append on the
 * Swing event thread, and is also printed to System.out, which main redirects to a log file.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileSystemView;

public class WXAIPhotoBatchGUI {

    // 组合框选择项目封装类
    private static class ComboItem {
        /**
         * Machine value read by onStart and by the panel-switching listener; the empty value marks
         * the placeholder entry.
         */
        public String value; // 选项值
        public String title; // 选项标题

        public ComboItem(String value, String title) {
            this.value = value;
            this.title = title;
        }

        /**
         * Returning the title makes JComboBox show this text instead of the default object string.
         */
        @Override
        public String toString() {
            return title;
        }
    }

    // 接口下拉框内容
    ComboItem[] Apis = {
        new ComboItem("", "点击选择接口"),
        new ComboItem("idphoto", "证件照制作/idphoto/make"),
        new ComboItem("personseg", "人像抠图/segment/matting"),
        new ComboItem("headseg", "头部抠图/segment/person/head"),
        new ComboItem("commoditycrop", "商品裁剪/commodity/crop"),
    };

    // 背景颜色
    ComboItem[] BGColors = {
            new ComboItem("white", "白底"),
            new ComboItem("blue", "蓝底"),
            new ComboItem("red", "红底"),
            new ComboItem("blue_gradual", "蓝色渐变"),
            new ComboItem("red_gradual", "红色渐变"),
            new ComboItem("gray_gradual", "灰色渐变"),    
    };

    // 补边模式
    ComboItem[] PaddingModes = {
        new ComboItem("0", "0"),
        new ComboItem("1", "1"),        
    };

    // 一些布局常量
    private final int ColSpacing = 3;  // 列间距
    /**
     * Vertical gap between FlowLayout rows; ColSpacing is the horizontal gap between components.
     */
    private final int RowSpacing = 10; // 行间距
    /**
     * Height of every label, field and button. It is also reused as a width: it sizes the square
     * "..." button and is the margin subtracted from full-width fields.
     */
    private final int RowHeight = 30;  // 行高
    private final int TitleWidth = 80; // 标题宽度

    /**
     * The window is fixed at 500x500 and is not resizable, so widths derived from this size at
     * build time stay valid.
     */
    private final Dimension frameSize = new Dimension(500, 500);
    
    // 输入值 UI 元素对象
    private JTextField tfAppKey;
    private JTextField tfAppSecret;
    private JTextField tfInputDir;
    private JTextField tfOutputDir;    
    private JTextField tfSpecID;
    /**
     * A raw JComboBox holding ComboItem elements; callers cast getSelectedItem back to ComboItem.
     */
    private JComboBox cbApis;
    private JComboBox cbBGColor;
    private JCheckBox cbBreakContinue;
    private JButton btnStart;
    private JTextArea taMsg;
    
    private JTextField tfOutputWidth;
    private JTextField tfOutputHeight;
    private JTextField tfObjectRatio;
    private JComboBox cbPaddingMode;

    /**
     * The API combo box listener switches these panels on and off; both start hidden.
     */
    private JPanel idPhotoArgsPanel;
    private JPanel commodityCropArgsPanel;

    // 工作线程对象
    private Thread workThread = null;

    // 构建线程
    private void launchThread(
        String appKey, 
        String appSecret,
        String srcDir,
        String dstDir,
        String apiName,
        Boolean isBreakContinue,
        String specID,
        String bgColor,
        int[] outputSize,
        float objectRatio,
        int paddingMode
    ) {
      // Each start replaces workThread with a new thread. The API client and the batch object are
      // created inside run, so their setup and processing happen off the event thread.
      workThread = new Thread( new Runnable(){
          @Override
          public void run() {
              WXAIPhotoAPI api = new WXAIPhotoAPI(appKey, appSecret);
              WXAIPhotoBatch batch = new WXAIPhotoBatch(srcDir, dstDir, api, apiName, isBreakContinue);
              batch.setIdPhotoSpec(specID, bgColor);
              // Both option sets are passed whatever API is chosen. For APIs other than
              // commoditycrop, onStart leaves them at size {0,0}, ratio 0 and mode 0.
              batch.setCommidtyCropArgs(outputSize, objectRatio, paddingMode);
              batch.setListener(new WXAIPhotoBatch.Listener(){
					@Override
					public void onFileProcessed(String filePath, Boolean success, Boolean skipped) {						
						String path = filePath;
						// Strips the input directory prefix, compared case-insensitively, so the
						// message shows a relative path. Example: srcDir C:\in and file
						// C:\in\a.jpg give p = 5; the last character is not a separator, so p
						// becomes 6 and path becomes a.jpg. With srcDir C:\in\ p is already 6.
						if( path.toLowerCase().indexOf(srcDir.toLowerCase()) == 0 ){
							int p = srcDir.length();
							if( srcDir.substring(p-1).equals(File.separator) == false ){
								p++;
							}
							path = path.substring(p);
						}
						String prefix = "";
						// A skipped file is reported as skipped whatever its success flag says.
						if( skipped ){
							prefix = "跳过文件：";
						}else{
							prefix = success ? "处理成功：" : "处理失败：";
						}
						String msg = prefix + path;
						System.out.println(msg);
				        showMsg(msg);
					}

					@Override
					public void onComplite() {
						String msg = "处理完成";
						System.out.println(msg);
				        showMsg(msg);
				        // Swing components are changed only on the event thread, so enabling the
				        // button is queued rather than done directly.
				        SwingUtilities.invokeLater(new Runnable(){
				            @Override
				            public void run(){ btnStart.setEnabled(true); }
				        });
					}              	  
              });
              // A thrown exception bypasses the listener's completion path, so this branch reports
              // the message and re-enables the button itself.
              try {
				batch.process();
			} catch (Exception e) {
				e.printStackTrace();
				showMsg("发生错误："+e.getMessage());
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run(){ btnStart.setEnabled(true); }
				});
			}
          }
      });
      // Queued before the thread starts, so this line appears in the message area ahead of any
      // message the worker posts.
      showMsg("正在处理...");
      workThread.start();
    }
    
    // 显示消息
    private void showMsg(final String msg){
        // Appends are queued onto the Swing event thread, so callers on any thread can use this,
        // and messages appear in call order.
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run(){
            	taMsg.append(msg+"\n");   
            }
        });   	
    }
    
    // 处理开始回调
    private Boolean onStart(){
        // Checks run in a fixed order and stop at the first problem: each shows a warning and
        // returns false, which leaves the start button enabled. Only a full pass launches the
        // worker and returns true.
        String appKey = tfAppKey.getText();
        if( appKey == null || appKey.trim().equals("")){
        	JOptionPane.showMessageDialog(null,"请输入AppKey","提示",JOptionPane.WARNING_MESSAGE);
        	return false;
        }

        String appSecret = tfAppSecret.getText();
        if( appSecret == null || appSecret.trim().equals("")){
        	JOptionPane.showMessageDialog(null,"请输入AppSecret","提示",JOptionPane.WARNING_MESSAGE);
        	return false;
        }
        
        // Index 0 is the placeholder entry with an empty value.
        if( cbApis.getSelectedIndex() == 0 ){
        	JOptionPane.showMessageDialog(null,"请选择接口","提示",JOptionPane.WARNING_MESSAGE);
        	return false;
        }
        
        String srcDir = tfInputDir.getText();
        if( srcDir == null || srcDir.trim().equals("")){
        	JOptionPane.showMessageDialog(null,"请设置输入目录","提示",JOptionPane.WARNING_MESSAGE);
        	return false;
        }

        String dstDir = tfOutputDir.getText();
        if( dstDir == null || dstDir.trim().equals("")){
        	JOptionPane.showMessageDialog(null,"请设置输出目录","提示",JOptionPane.WARNING_MESSAGE);
        	return false;
        }
        
        // 接口名称
        String apiName = ((ComboItem)cbApis.getSelectedItem()).value;

        // 是否支持断点续继
        Boolean isBreakContinue = cbBreakContinue.isSelected();
        
        // 证件照参数
        String specID = tfSpecID.getText();
        ComboItem bgcolor = (ComboItem)cbBGColor.getSelectedItem();
        // Spec ID and background are required only for idphoto. For other APIs they are still read
        // and passed on without checks.
        if( apiName.equals("idphoto")){
        	if( specID == null || specID.equals("")){
        		JOptionPane.showMessageDialog(null,"证件照制作接口必须设置规格和背景","提示",JOptionPane.WARNING_MESSAGE);
        		return false;
        	}
        	if( bgcolor == null || bgcolor.value.equals("") ){
        		JOptionPane.showMessageDialog(null,"证件照制作接口必须设置规格和背景","提示",JOptionPane.WARNING_MESSAGE);
        		return false;
        	}
        }        
        
        // 商品裁剪接口参数        
        int[] outputSize = new int[2];
        // These defaults stay in place unless commoditycrop is chosen.
        float objectRatio = 0;
        int paddingMode = 0;
        
        // Width and height must be integers from 1 to 2000 inclusive: 800 passes, while 0 and 2001
        // fail. The ratio must be above 0 and at most 1.0: 0.9 passes and 0 fails. A blank field
        // throws NumberFormatException and is reported as missing.
        if( apiName.equals("commoditycrop")) {
	        try {
	        	outputSize[0] = Integer.parseInt(tfOutputWidth.getText());
	        	outputSize[1] = Integer.parseInt(tfOutputHeight.getText());
	        } catch( Exception e) {
	        	JOptionPane.showMessageDialog(null,"输出尺寸必须填写，并且为整数","提示",JOptionPane.WARNING_MESSAGE);
	        	return false;
	        }
	        if( outputSize[0] <= 0 || outputSize[1] <= 0 || outputSize[0] > 2000 || outputSize[1] > 2000 ) {
	        	JOptionPane.showMessageDialog(null,"输出尺寸必须为1到2000之间的整数","提示",JOptionPane.WARNING_MESSAGE);
	        	return false;
	        }
	        try {
	        	objectRatio = Float.parseFloat(tfObjectRatio.getText());
	        } catch( Exception e) {
	        	JOptionPane.showMessageDialog(null,"商品占比必须填写，并且为0-1之间的浮点数","提示",JOptionPane.WARNING_MESSAGE);
	        	return false;
	        }
	        if( objectRatio <= 0 || objectRatio > 1.0 ) {
	        	JOptionPane.showMessageDialog(null,"商品占比必须大于0，并且小于等于1.0","提示",JOptionPane.WARNING_MESSAGE);
	        	return false;
	        }
	        try {
	        	// The value comes from PaddingModes, so it is the text "0" or "1".
	        	paddingMode = Integer.parseInt(((ComboItem)cbPaddingMode.getSelectedItem()).value);
	        } catch( Exception e) {
	        	JOptionPane.showMessageDialog(null,"填充模式必须选择","提示",JOptionPane.WARNING_MESSAGE);
	        	return false;
	        }	        
        }        
        
        launchThread(appKey, appSecret, srcDir, dstDir, 
        		apiName, isBreakContinue, specID, bgcolor.value,
        		outputSize, objectRatio, paddingMode);

        return true;
    }

    // 输入框组件
    private JTextField buildTextInput(JFrame frame, String title){
        // The overloads all lead to the five-argument form. Width 0 means fill the rest of the
        // row, and a null panel adds the components straight to the frame.
        return buildTextInput(frame, title, 0, null);
    }

    private JTextField buildTextInput(JFrame frame, String title, JPanel panel){
        return buildTextInput(frame, title, 0, panel);
    }
    
    private JTextField buildTextInput(JFrame frame, String title, int width, JPanel panel){
    	return buildTextInput(frame, title, width, panel, TitleWidth);
    }
    
    private JTextField buildTextInput(JFrame frame, String title, int width, JPanel panel, int titleWidth){
        Dimension t;
    	JLabel lbTitle = null;
        // A null title skips the label and counts its width as zero, so the field can follow other
        // content on the same row, as the second size field does.
        if( title == null ) {
            t = new Dimension(0, RowHeight);
        }else{
            // 标题标签
            t = new Dimension(titleWidth, RowHeight);
            lbTitle = new JLabel(title);
            lbTitle.setPreferredSize(t);
        }
        
        // Reads the frame's current size, so setSize must have run first; buildUI calls it before
        // any helper.
        Dimension s = frame.getSize();    
        
        // 输入框
        JTextField txt = new JTextField("");
        if( width <= 0 ) {
        	// With the 500-wide frame and an 80-wide title, width = 500 - 80 - 3 - 30 = 387. The
        	// label and field then fill one FlowLayout row, and the next component wraps.
        	width = s.width - t.width - ColSpacing - RowHeight;
        }
        txt.setPreferredSize(new Dimension(width, RowHeight));
        
        if( panel == null ) {
            if( lbTitle != null ) {
                frame.add(lbTitle);
            }
            frame.add(txt);    	
        }else{
            if( lbTitle != null ) {
                panel.add(lbTitle);
            }
            panel.add(txt);         	
        }
        
        return txt;
    }

    // 输入目录
    private JTextField buildDirInput(JFrame frame, String title){
        // 标题标签
        Dimension t = new Dimension(TitleWidth, RowHeight);
        JLabel lbTitle = new JLabel(title);
        lbTitle.setPreferredSize(t);

        // 按钮
        Dimension btnd = new Dimension(RowHeight, RowHeight);
        JButton btn = new JButton("...");
        btn.setPreferredSize(btnd);

        Dimension s = frame.getSize();    
        
        // 输入框
        JTextField txt = new JTextField("");
        // Gives 500 - 80 - 3 - 30 - 40 = 347, which leaves room for the 30-wide button on the same
        // row.
        txt.setPreferredSize(new Dimension(s.width - t.width - ColSpacing - btnd.width - 40, RowHeight));
        
        // 按钮点击响应
        btn.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                JFileChooser fd = new JFileChooser();
                // 设置上次打开目录，首次执行为用户主目录
                String lastDir = System.getProperty("WXAIPhotoBatchLastDir");
                // The last directory is kept in a JVM system property, so both directory pickers
                // share it and it is lost when the program exits. The first pick starts from the
                // home directory.
                if( lastDir == null ){
                    lastDir = FileSystemView.getFileSystemView().getHomeDirectory().getPath();
                }
                fd.setCurrentDirectory(new File(lastDir));
                fd.setDialogTitle("请选择一个目录...");
                fd.setApproveButtonText("确定");
                fd.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); // 设置可以选择目录
                int result = fd.showOpenDialog(fd);
                if (JFileChooser.APPROVE_OPTION == result) {
                    String path = fd.getSelectedFile().getPath();
                    File dl = new File(path);
                    // 根目录没有上级目录
                    if( dl.getParent() != null ){
                        // Stores the parent of the chosen directory, so the next dialog opens one
                        // level above the last choice. A root directory has no parent and leaves
                        // the old value in place.
                        System.setProperty("WXAIPhotoBatchLastDir", dl.getParent());
                    }
                    txt.setText(path);
                }
            }
        });

        frame.add(lbTitle);
        frame.add(txt);
        frame.add(btn);        

        return txt;
    }

    // 组合框
    private JComboBox buildComboBox(JFrame frame, String title, ComboItem[] items, int width){
        return buildComboBox(frame, title, items, width, null, TitleWidth);
    }

    private JComboBox buildComboBox(JFrame frame, String title, ComboItem[] items, int width, JPanel panel){
        return buildComboBox(frame, title, items, width, panel, TitleWidth);    
    }
    
    private JComboBox buildComboBox(JFrame frame, String title, ComboItem[] items, int width, JPanel panel, int titleWidth){
    	// 标题标签
        Dimension t = new Dimension(titleWidth, RowHeight);
        JLabel lbTitle = new JLabel(title);
        lbTitle.setPreferredSize(t);

        // 组合框
        JComboBox cb = new JComboBox(items);
        // Unlike buildTextInput, this uses the constant frameSize, so it does not depend on
        // setSize having run: 500 - 80 - 3 - 30 = 387.
        if( width <= 0 ) {
        	width = frameSize.width - t.width - ColSpacing - RowHeight;
        }
        cb.setPreferredSize(new Dimension(width, RowHeight));

        if( panel != null ) {
            panel.add(lbTitle);
            panel.add(cb);        	
        }else{
            frame.add(lbTitle);
            frame.add(cb);        	
        }
        
        return cb;
    }

    // 空行
    private void addBlank(JFrame frame, int width){
        addBlank(frame, width, RowHeight, null);
    }
    
    private void addBlank(JFrame frame, int width, JPanel panel){
        addBlank(frame, width, RowHeight, panel);
    }
    
    private void addBlank(JFrame frame, int width, int height, JPanel panel){
        // A blank is an empty label of the given size, used to push later components along the row
        // or onto the next row.
        addLabel(frame, "", width, height, panel);
    }

    private void addLabel(JFrame frame, String text, int width, JPanel panel){
        addLabel(frame, text, width, RowHeight, panel);
    }
    
    private void addLabel(JFrame frame, String text, int width, int height, JPanel panel){ // 标题标签
        JLabel lb = new JLabel(text);
        lb.setPreferredSize(new Dimension(width, height));
        if( panel != null ) {
            panel.add(lb);
        }else{
            frame.add(lb);
        }
    }
    
    /**
     * Components are added in display order, because FlowLayout places them left to right and
     * wraps by preferred width. The two option panels are added right after the API combo box, so
     * they appear beneath it.
     */
    private void buildUI(){
        JFrame frame = new JFrame("示例批量处理工具"); 
        frame.setSize(frameSize);

        Dimension s_monitor = Toolkit.getDefaultToolkit().getScreenSize(); 
        // Centres the window; a 1920x1080 screen, for example, puts it at (710, 290).
        frame.setLocation((s_monitor.width - frameSize.width)/2,
                          (s_monitor.height - frameSize.height)/2);

        frame.setLayout(new FlowLayout(FlowLayout.LEFT, ColSpacing, RowSpacing));
        
        // AppKey
        tfAppKey = buildTextInput( frame, "AppKey：" );

        // AppSecret
        tfAppSecret = buildTextInput( frame, "AppSecret：" );
             
        // 说明
        JLabel label = new JLabel("购买产品套餐后，AppKey和AppSecret可从阿里云API网关中获取");
        label.setPreferredSize(new Dimension(frameSize.width, RowHeight));
        label.setForeground(new Color(80, 80, 80));
        frame.add(label);
        
        // 接口
        cbApis = buildComboBox(frame, "接口：", Apis, -1);
        // Both panels start hidden, and FlowLayout skips invisible components, so they take no
        // space until their API is selected.
        idPhotoArgsPanel = buildIdPhotoArgsPanel(frame);
        commodityCropArgsPanel = buildCommodityCropArgsPanelPanel(frame);        
        // Fires on both deselect and select events. Each call reads the current selection, so
        // repeated calls end in the same state. Matching uses a substring search on the value, and
        // the placeholder's empty value hides both panels.
        cbApis.addItemListener(new ItemListener() {
        	 @Override
        	 public void itemStateChanged(ItemEvent e) {
        		 ComboItem item = (ComboItem)cbApis.getSelectedItem();
        		 if( item.value.indexOf("idphoto") >= 0 ) {
        			 idPhotoArgsPanel.setVisible(true);
        			 commodityCropArgsPanel.setVisible(false);
        		 }else if( item.value.indexOf("commoditycrop") >= 0 ) {
                	 idPhotoArgsPanel.setVisible(false);
                	 commodityCropArgsPanel.setVisible(true);
        		 }else {
        			 idPhotoArgsPanel.setVisible(false);
        			 commodityCropArgsPanel.setVisible(false);
        		 }
        	 }
        });
        
        // 输入目录
        tfInputDir = buildDirInput( frame, "输入目录：" );

        // 输出目录
        tfOutputDir = buildDirInput( frame, "输出目录：" );
        
        // 是否支持断点
        cbBreakContinue = new JCheckBox("如果某个文件已经存在输出目录中，则忽略（用于支持断点处理）");
        // Selected by default; its state is passed on as isBreakContinue.
        cbBreakContinue.setSelected(true);
        cbBreakContinue.setPreferredSize(new Dimension(frameSize.width - ColSpacing - RowHeight, RowHeight));
        frame.add(cbBreakContinue);
       
        // 处理按钮
        addBlank(frame, frameSize.width - 120 );
        // The 380-wide blank before it pushes this 100-wide button toward the right edge.
        btnStart = new JButton("开始处理");
        btnStart.setPreferredSize(new Dimension(100, RowHeight));
        frame.add(btnStart);
        btnStart.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
            	// A failed check leaves the button enabled; only a successful onStart disables it
            	// until the worker re-enables it.
            	if( btnStart.isEnabled() == false ) return;
                if( onStart() ){
                	btnStart.setEnabled(false);                	
                }
            }
        });

        // 显示消息
        buildMsgArea(frame);
        
        // 底部说明
        JTextField txtBottom = new JTextField("示例科技 版权所有 ©2018-2021 http://www.vendor.example");
        txtBottom.setPreferredSize(new Dimension(frameSize.width - RowHeight, RowHeight));
        txtBottom.setBorder(new EmptyBorder(0,0,0,0));
        txtBottom.setEditable(false);
        // The frame background and empty border make the field read as plain text while it stays
        // selectable.
        txtBottom.setBackground(frame.getBackground());
        frame.add(txtBottom);
        
        // Widths computed from frameSize assume the window never changes size.
        frame.setResizable(false);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE); 
        frame.setVisible(true);        
    }

    //证件照制作接口参数面板
    private JPanel buildIdPhotoArgsPanel(JFrame frame) {
    	// The panel uses JPanel's default FlowLayout. The helpers add into it because the panel
    	// argument is non-null; the frame argument only supplies a size when a width is not given.
    	JPanel panel = new JPanel();
    	frame.add(panel);
    	// 证件照规格
        tfSpecID = buildTextInput(frame, "规格ID：", 120, panel);

        // A 30-wide spacer between the spec field and the colour box.
        addBlank(frame, ColSpacing*10, panel);

        // 背景色
        cbBGColor = buildComboBox(frame, "背景颜色：", BGColors, 120, panel);
                
        panel.setVisible(false);
        
        return panel;
    }

    //商品裁剪接口参数面板
    private JPanel buildCommodityCropArgsPanelPanel(JFrame frame) {
    	JPanel panel = new JPanel();
    	frame.add(panel);
    	
        // 输出尺寸
        tfOutputWidth = buildTextInput(frame, "输出尺寸：", 50, panel, 65);
        addLabel(frame, "x", 10, panel);
        tfOutputHeight = buildTextInput(frame, null, 50, panel);

        addBlank(frame, 20, panel);

        // 商品占比
        tfObjectRatio = buildTextInput(frame, "商品占比：", 50, panel, 65);
                
        // 补边模式
        cbPaddingMode = buildComboBox(frame, "补边模式：", PaddingModes, 60, panel, 65);
        
        // These defaults (800x800 and 0.9) pass onStart's range checks.
        tfOutputWidth.setText("800");
        tfOutputHeight.setText("800");
        tfObjectRatio.setText("0.9");
        
        panel.setVisible(false);
        
        return panel;
    }
    
    /**
     * Builds a 480x70 scroll pane (frame width minus 20) holding a read-only, non-wrapping text
     * area that showMsg appends to.
     */
    private void buildMsgArea(JFrame frame) {
    	Dimension s = frame.getSize();    
        JScrollPane sp = new JScrollPane();
        sp.setPreferredSize(new Dimension(s.width-20, 70));
        frame.add(sp);
                
        taMsg = new JTextArea("");
        sp.setBounds(sp.getBounds());
        taMsg.setEditable(false);
        taMsg.setLineWrap(false); // 不自动换行
        sp.setViewportView(taMsg);
        
        taMsg.getDocument().addDocumentListener(new DocumentListener(){
            @Override
            public void insertUpdate(DocumentEvent e){        	
                // Trimming is deferred with invokeLater because a Swing document cannot be changed
                // from inside its own listener notification.
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run(){
                    	// 行数过多时删除最前面的几行
                    	if( taMsg.getLineCount() >= 10 ){
                    		// Once there are 10 lines, removes text up to the end of line index 3,
                    		// which is the first four lines, so 10 lines drop to 6. The removal
                    		// fires removeUpdate, which does nothing, so trimming does not loop.
                    		try{
                    			int p = taMsg.getLineEndOffset(3);
                    			taMsg.replaceRange("", 0, p);
                    		}catch( Exception ex ){    			
                    		}
                    	}
                    }
                });
            }

            @Override
            public void removeUpdate(DocumentEvent e){}

            @Override
            public void changedUpdate(DocumentEvent e){ }
        });
    }
    
    /**
     * Replaces System.out with a stream to filePath, which PrintStream creates or truncates.
     * System.err is untouched, so printStackTrace output still goes to the console. If opening the
     * file fails, System.out stays as it was.
     */
    public static void logToFile(String filePath){
        try{
            PrintStream ps = new PrintStream(filePath);
            System.setOut(ps);
        }catch( Exception e ){
            e.printStackTrace();
        }
    }    
    
    public static void main(String[] args) {
    	// Redirected first so that every later println goes to the log. The relative path resolves
    	// against the working directory.
    	logToFile("./wxaiphoto.log");
    	WXAIPhotoBatchGUI app = new WXAIPhotoBatchGUI();    	
    	app.buildUI();
    }    
}
