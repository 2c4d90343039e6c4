/*
 * Opens NimROD's theme configuration window when the action fires, gives it this program's title,
 * icon, size and place, and fills its editor controls with the colors and opacities of the current
 * theme. An added apply button writes the current theme as nimrodlf properties to custom.theme in
 * the program folder, stores Theme -1 and the white color in preferences, and closes the window.
 * Closing the window instead puts back the theme captured at the start. resetUI reapplies the look
 * and feel to the main frame and refreshes the tree fonts, background image and monitor colors
 * that depend on it.
 */
package zendetia.gui.theme;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODMain;
import com.nilo.plaf.nimrod.NimRODTheme;

import zendetia.core.UI;
import zendetia.gui.objects.CloseableTabbedPane;
import zendetia.movies.MovieTab;
import zendetia.series.TVSeriesTab;
import zendetia.series.monitor.CustomTableCellRendererMonitor;
import zendetia.utils.MSG;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class CustomTheme implements ActionListener{

	public void actionPerformed(ActionEvent event) {
		
		try{
            // Captured before the configuration window opens; the controls start from it, and the
            // close handler restores it.
            final NimRODTheme temaattuale = (NimRODTheme)NimRODLookAndFeel.getCurrentTheme();
      final JFrame f = UI.frame;
      // This call hands back no window, so the loop below finds the configuration frame among all
      // open frames by its exact title; if none matches, nothing more happens.
      NimRODMain.main(null);
      SwingUtilities.updateComponentTreeUI(f);
                	
        Frame[] frames = JFrame.getFrames();
        for(int i=0;i<frames.length;i++){
        	if(frames[i].getTitle().equals("NimROD Look&Feel Theme Configuration")){
        		final Frame f1 = frames[i];
        		// Kept hidden while it is retitled, restyled and resized, then shown again once
        		// resetUI has run.
        		f1.setVisible(false);
        		// TOOLKIT_EXCLUDE keeps the window usable even while a modal dialog is open
        		// elsewhere.
        		f1.setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
        		f1.setTitle(MSG.getString("General.themeTitle"));
        		f1.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/theme.png")));
        		// A fresh look and feel with the captured theme is installed so both frames
        		// repaint in the theme that was active before.
        		NimRODLookAndFeel NimRODLF = new NimRODLookAndFeel();
        		NimRODLookAndFeel.setCurrentTheme(temaattuale);
                UIManager.setLookAndFeel(NimRODLF);
        		SwingUtilities.updateComponentTreeUI(f1);
        	    SwingUtilities.updateComponentTreeUI(f);
                f1.setSize(600, 550);
        		f1.setResizable(false);
        		// Centers the 600x550 window in UI.WIDTH by UI.HEIGHT; with a width of 1280, x is
        		// (1280-600)/2 = 340.
        		f1.setLocation((UI.WIDTH-600)/2, (UI.HEIGHT-550)/2);
        		f1.setAlwaysOnTop(true);
        		resetUI();
        		f1.setVisible(true);
        		// The walk goes frame, root pane, content pane, first JTabbedPane, first tab
        		// panel, using fixed child positions; if that layout differs, the resulting
        		// ClassCastException or index error reaches the outer catch and is only printed.
        		Component[] comps = frames[i].getComponents();
        		
        		for(int j=0; j<comps.length; j++){
        			if(comps[j] instanceof JRootPane){
        				JRootPane rootPane = (JRootPane)comps[j];
        				Component[] comps2 = rootPane.getContentPane().getComponents();

        				for(int k=0; k<comps2.length; k++){
        					if(comps2[k] instanceof JTabbedPane){
        					    JTabbedPane t = (JTabbedPane)comps2[k];
        					    Component[] comps3 = t.getComponents();
        					    JPanel firstTabPanel = ((JPanel)comps3[0]);
        					    Component[] comps4 = firstTabPanel.getComponents();
                                // Children 1, 2, 3, 5 and 6 of the first tab are the panels whose
                                // parts are set below; child 4 is not touched.
                                JPanel bcolor1 = (JPanel)comps4[1];
                                JPanel bcolor2 = (JPanel)comps4[2];
                                JPanel pannn = (JPanel)comps4[3];
                                JPanel sliderpan1 = (JPanel)comps4[5];
                                JPanel sliderpan2 = (JPanel)comps4[6];
                                
        					    Component[] background = pannn.getComponents();
        					    Component[] selection = bcolor1.getComponents();
        					    Component[] bw = bcolor2.getComponents();
        					    Component[] opacity1 = sliderpan1.getComponents();
        					    Component[] opacity2 = sliderpan2.getComponents();
        					    
        					    //Set initial colors
        					    selection[0].setBackground(temaattuale.getPrimaryControl());
        					    // Selection swatches 2, 3 and 0/4 get the dark shadow, shadow and
        					    // primary control colors, the same values later written as p1, p2
        					    // and p3; background swatches 2 to 4 match s1 to s3.
        					    selection[2].setBackground(temaattuale.getPrimaryControlDarkShadow());
        					    selection[3].setBackground(temaattuale.getPrimaryControlShadow());
        					    selection[4].setBackground(temaattuale.getPrimaryControl());
        					    background[2].setBackground(temaattuale.getControlDarkShadow());
        					    background[3].setBackground(temaattuale.getMenuDisabledForeground());
        					    background[4].setBackground(temaattuale.getMenuBackground());
        					    bw[0].setBackground(NimRODLookAndFeel.getBlack());
        					    bw[1].setBackground(NimRODLookAndFeel.getWhite());
        					    // Both sliders start at the theme's menu and frame opacity, the
        					    // values later written as menuOpacity and frameOpacity.
        					    JSlider sl = ((JSlider)opacity1[0]);
        					    sl.setValue(temaattuale.getMenuOpacity());
        					    JSlider sl2 = ((JSlider)opacity2[0]);
        					    sl2.setValue(temaattuale.getFrameOpacity());
        					    
        					    
        					    // The button goes at the end of the first tab panel; the break
        					    // below keeps it to a single button even if more tabbed panes
        					    // exist.
        					    JButton setTheme = new JButton(MSG.getString("General.applyTheme"));
        					    setTheme.addActionListener(new ActionListener(){
        					    	public void actionPerformed(ActionEvent ev){
        					    		try{
        					    			SwingUtilities.updateComponentTreeUI(f);
        					    		    
        					    			// No separator is added between the folder and the
        					    			// file name, so UI.programFolder must already end with
        					    			// one; an existing custom.theme is overwritten.
        					    			FileWriter outFile = new FileWriter(UI.programFolder+"custom.theme");
        							        PrintWriter out = new PrintWriter(outFile);
        							        NimRODTheme nt = (NimRODTheme)NimRODLookAndFeel.getCurrentTheme();
        							        // Masking with 0xFFFFFF drops the alpha byte, so an
        							        // RGB of 0xFFFF3366 is written as #ff3366 in lower
        							        // case; only w and b are upper-cased.
        							        out.println("nimrodlf.p1=#"+Integer.toHexString(nt.getPrimaryControlDarkShadow().getRGB() & 0xFFFFFF));
        								    out.println("nimrodlf.p2=#"+Integer.toHexString(nt.getPrimaryControlShadow().getRGB() & 0xFFFFFF));
        								    out.println("nimrodlf.p3=#"+Integer.toHexString(nt.getPrimaryControl().getRGB() & 0xFFFFFF));
        								    out.println("nimrodlf.s1=#"+Integer.toHexString(nt.getControlDarkShadow().getRGB() & 0xFFFFFF));
        								    out.println("nimrodlf.s2=#"+Integer.toHexString(nt.getMenuDisabledForeground().getRGB() & 0xFFFFFF));
        								    out.println("nimrodlf.s3=#"+Integer.toHexString(nt.getMenuBackground().getRGB() & 0xFFFFFF));
        								    out.println("nimrodlf.w=#"+Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0xFFFFFF).toUpperCase());
        								    out.println("nimrodlf.b=#"+Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0xFFFFFF).toUpperCase());
        								    out.println("nimrodlf.menuOpacity="+nt.getMenuOpacity());
        								    out.println("nimrodlf.frameOpacity="+nt.getFrameOpacity());
        								    // Font styles 0, 1 and 2 are PLAIN, BOLD and ITALIC.
        								    // BOLD|ITALIC (3) is written BOLDITALIC, as in
        								    // "Dialog-BOLDITALIC-12".
        								    int style = nt.getSubTextFont().getStyle();
        								    String styl = "";
                                            switch(style) {
                                            case 0:
                                              styl = "PLAIN";
                                              break;
                                            case 1:
                                            	styl = "BOLD";
                                              break;
                                            case 2:
                                            	styl = "ITALIC";
                                              break;
                                            case 3:
                                            	styl = "BOLDITALIC";
                                              break;
                                            }
        								    // With family Dialog, style BOLD and size 12 this
        								    // writes nimrodlf.font=Dialog-BOLD-12.
        								    out.println("nimrodlf.font="+nt.getSubTextFont().getFamily()+"-"+styl+"-"+nt.getSubTextFont().getSize());
        								    out.close();
        							        // After saving, the first entry of UI.tem is selected
        							        // and the preferences record Theme as -1 and
        							        // background_color as the white color's RGB value.
        							        UI.tem.get(0).setSelected(true);
        							        UI.node.putInt("Theme", -1);
        							        UI.node.putInt("background_color", NimRODLookAndFeel.getWhite().getRGB());
        							        // dispose fires windowClosed, not windowClosing, so
        							        // the restore handler below does not run after a
        							        // successful apply.
        							        f1.dispose();
        							        resetUI();
        					    		}catch(Exception e){e.printStackTrace(); JOptionPane.showMessageDialog( null,e.getMessage(), MSG.getString("General.themeError")+": ",
        								        JOptionPane.ERROR_MESSAGE ); }
        					    		
        					    	}
        					    });
        					    firstTabPanel.add(setTheme); 
        					    
        					    
        					    break;
        					}
        					
        				}
        			}
        		}
        		
        		// On closing, the captured theme is put back, the UI reset, and the main frame
        		// revalidated, repainted and enabled again; any exception there is ignored.
        		f1.addWindowListener(new WindowAdapter() {
           			 public  void windowClosing(WindowEvent arg0) {
           				 try{
           			     NimRODLookAndFeel NimRODLF = new NimRODLookAndFeel();
            		     NimRODLookAndFeel.setCurrentTheme(temaattuale);
           			     UIManager.setLookAndFeel(NimRODLF);
           			  resetUI();
   				      UI.frame.invalidate();
   		      		  UI.frame.validate();
   		      		  UI.frame.repaint();
   		      		  UI.frame.setEnabled(true);
           				 }catch(Exception e){}
           			 }
           		});
        		
        		// Only the first frame with the matching title is handled.
        		break;
        	}
        }
        
		}catch( Exception e ) {e.printStackTrace();}
	}
	/**
	 * Refreshes the main frame for the current look and feel, then sets both trees to the theme's
	 * sub text font family, plain, size 14. The series tree gets it only when SeriesTreeMode is
	 * neither Classic nor Banners, so the default Vertical Icons gets it; the movies tree always
	 * does.
	 */
	public static void resetUI(){
		SwingUtilities.updateComponentTreeUI(UI.frame);
		NimRODTheme nt = (NimRODTheme)NimRODLookAndFeel.getCurrentTheme();
		  if(!UI.node.get("SeriesTreeMode", "Vertical Icons").equals("Classic") && !UI.node.get("SeriesTreeMode", "Vertical Icons").equals("Banners")){
		    TVSeriesTab.seriesTree.setFont(new Font(nt.getSubTextFont().getFamily(), Font.PLAIN, 14));
		  }
		  MovieTab.moviesTree.setFont(new Font(nt.getSubTextFont().getFamily(), Font.PLAIN, 14));
		  if(CloseableTabbedPane.bgImage!=null){
			  // Flushing drops the cached pixels of the tab background image, so it is rebuilt the
			  // next time it is drawn.
			  CloseableTabbedPane.bgImage.getImage().flush();
		  }
		  CustomTableCellRendererMonitor.updateColors();
		  UI.frame.validate();
	}
	
}
