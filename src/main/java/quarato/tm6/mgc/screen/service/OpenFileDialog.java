/*
 * Lets the user pick a .dbb project file by browsing the device file system in an implicit list.
 * The constructor loads and shrinks the entry icons, then shows the file system roots. From then
 * on, selecting an entry either moves to the parent, opens a folder or root, or records a project.
 * Each move rebuilds the list through browse. The caller's own command listener receives
 * cmd_select_ once a project is chosen, and it also receives every other command; getProjectName
 * then gives the full path of the chosen file.
 */
package quarato.tm6.mgc.screen.service;

import quarato.tm6.mgc.application.resources.ResourceManager;
import quarato.tm6.mgc.mwt.image.ImageProcessor;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class OpenFileDialog extends List implements CommandListener {
    final private static int IMAGE_PHONE   = 0;  // phone memory
    final private static int IMAGE_MEMCARD = 1;  // memory card
    final private static int IMAGE_FOLDER  = 2;
    final private static int IMAGE_PROJECT = 3;
    final private static int IMAGE_UP      = 4;
    final private static int IMAGE_NUMBER  = 5;

    /**
     * Icons indexed by the IMAGE_ constants; commandAction tells entry kinds apart by comparing
     * icon references, so these slots must not change once entries are shown.
     */
    private Image[] images_ = new Image[IMAGE_NUMBER];

    private String browse_point_;
    private String project_fname_;
    private String separator_;
    private String memorycard_;
    private String memorycard_name_;
    private Command cmd_select_;

    private CommandListener command_listener_;

    /**
     * True while the list is being rebuilt, so commandAction ignores selections that arrive while
     * entries are being removed and appended.
     */
    private volatile boolean internal_update_ = false;

    public OpenFileDialog(String title, ResourceManager manager, Display display) {
        super(title, List.IMPLICIT);
        // The list's own events come to this object; the caller's listener, set through the
        // overridden setCommandListener, is stored separately.
        super.setCommandListener(this);

        int[] image_ids = new int[]{10, 11, 12, 13, 14};
        int iw, ih;
        int iu = 1;
        Image tmp;

        iw = display.getBestImageWidth(iu);
        // Icons must fit in the best list image width and in the smaller of the best image height
        // and the text font height, so an icon does not make a row taller than its text.
        ih = Math.min(display.getBestImageHeight(iu), Font.getFont(Font.FONT_STATIC_TEXT).getHeight());

        for(int i=0; i<IMAGE_NUMBER; i++) {
            // If loading or scaling fails, the slot keeps what it held at that point, possibly
            // null, and the loop goes on to the next icon.
            try {
                images_[i] = manager.getImageSafe(image_ids[i]);
                // Oversized icons shrink by the smaller of the two ratios, which keeps their
                // aspect: in a 16 by 12 box a 32 by 32 image gets k = 0.375 and becomes 12 by 12.
                if(images_[i]!=null && (images_[i].getWidth() > iw || images_[i].getHeight() > ih)) {
                    double kw = (double)iw / (double)images_[i].getWidth();
                    double kh = (double)ih / (double)images_[i].getHeight();
                    double k = Math.min(kw, kh);
                    tmp = ImageProcessor.scale(images_[i], (int)(images_[i].getWidth()*k), (int)(images_[i].getHeight()*k));
                    if(tmp != null) images_[i] = tmp;
                }
          } catch (Exception e) {
          } catch (OutOfMemoryError e) {
          }
        }

        super.addCommand(List.SELECT_COMMAND);

        String version = System.getProperty("microedition.io.file.FileConnection.version");

        // Without the FileConnection API the constructor stops here, leaving only the select
        // command and an empty list.
        if(version==null || version.length()==0) {
            return;
        }

        separator_        = System.getProperty("file.separator");
        memorycard_name_  = System.getProperty("fileconn.dir.memorycard.name");
        if((memorycard_ = System.getProperty("fileconn.dir.memorycard"))!=null)
            if(memorycard_.startsWith("file:///")) memorycard_ = memorycard_.substring(8);

        browse();
    }

    public void setCommandListener(CommandListener listener) { command_listener_ = listener; }

    public void setSelectCommand(Command cmd) { cmd_select_ = cmd; }

    public String getProjectName() { return project_fname_ == null ? null : browse_point_+project_fname_; }

    /**
     * Refills the list for browse_point_: roots when it is null, otherwise .. followed by the
     * folders and .dbb files found there. Security, I/O and argument errors end the refill
     * silently, and the entries appended up to that point stay in the list.
     */
    private void browse() {
        try {
            internal_update_ = true;
            super.deleteAll();
            if(browse_point_ == null) {
                String object_name;
                Enumeration roots = FileSystemRegistry.listRoots();

                while(roots.hasMoreElements()) {
                    object_name = (String)roots.nextElement();

                    if(object_name!=null && object_name.length()!=0) {
                        // A root equal to the memory card path, or equal to c: plus the separator
                        // in lower case, is left out.
                        if(memorycard_ == null || object_name.compareTo(memorycard_) != 0) {
                            if(object_name.toLowerCase().compareTo("c:"+separator_) != 0) {
                                // The first root added gets the phone icon. Later roots get the
                                // memory card icon when their name starts with the memory card
                                // name, and the folder icon otherwise. Each shown name drops its
                                // trailing separator.
                                if(0==super.size()) { // phone memory
                                    super.append(object_name.substring(0, object_name.length()-1), images_[IMAGE_PHONE]);
                                } else {
                                    if(memorycard_name_!=null && (object_name.startsWith(memorycard_name_))) {
                                       super.append(object_name.substring(0, object_name.length()-1), images_[IMAGE_MEMCARD]);
                                    } else {
                                       super.append(object_name.substring(0, object_name.length()-1), images_[IMAGE_FOLDER]);
                                    }
                               }
                            }
                       }
                    }
                }
            } else {
                super.append("..",  images_[IMAGE_UP]);  // special case: .. folder
                String url = "file:///"+browse_point_;
                Vector dlist = new Vector();
                Vector flist = new Vector();

                String object_name;
                FileConnection file_connection = (FileConnection)Connector.open(url, Connector.READ);
                Enumeration entries = file_connection.list();

                while(entries.hasMoreElements()) {
                    object_name = (String)entries.nextElement();

                    if(object_name!=null && object_name.length()!=0) {
                        // Names ending in the separator are folders. Files are kept only when the
                        // name is longer than four characters and ends in .dbb; all other files
                        // are ignored.
                        if(object_name.endsWith(separator_)) {
                            dlist.addElement(object_name.substring(0, object_name.length()-1));
                        } else if(object_name.length()>4 && object_name.endsWith(".dbb")) {
                            flist.addElement(object_name);
                        }
                    }
                }

                file_connection.close();
                file_connection = null;

                // Folders and files are collected separately, so every folder is listed before
                // every file, each group in the order the listing returned it.
                Enumeration dirs = dlist.elements();
                Enumeration files = flist.elements();

                while(dirs.hasMoreElements()) super.append((String)dirs.nextElement(),  images_[IMAGE_FOLDER]);
                while(files.hasMoreElements()) super.append((String)files.nextElement(),  images_[IMAGE_PROJECT]);
            }
        } catch(SecurityException e) {
        } catch(IOException e) {
        } catch(IllegalArgumentException e) {
        }
        internal_update_ = false;
    }

    /**
     * Moves to the parent folder. From E:/Projects/ with separator / the scan starts at index 10,
     * finds / at index 2 and keeps E:/. From E:/ no earlier separator exists, the index reaches
     * -1, and browsing returns to the roots.
     */
    private void browseUp() {
        if(browse_point_ != null) {
            int last_separator;

            // find the separator before the trailing one
            for(last_separator=browse_point_.length()-separator_.length()-1;
                last_separator>=0;
                last_separator--)
            {
                if(browse_point_.startsWith(separator_, last_separator)) {
                    break;
                }
            }

            if(last_separator <= 0) browse_point_ = null;
            else browse_point_ = browse_point_.substring(0, last_separator+1);
            browse();
        } else {
            internal_update_ = true;
            super.deleteAll();
            internal_update_ = false;
        }
    }

    /**
     * Works out the entry kind from its icon. The up icon moves to the parent, the project icon
     * records the file name and sends cmd_select_ to the caller's listener, and any other icon
     * opens that root or folder. Commands other than SELECT_COMMAND are passed straight on to the
     * caller's listener.
     */
    public void commandAction(Command cmd, Displayable d) {
        if(cmd==List.SELECT_COMMAND) {
            if(internal_update_ == false && super.getSelectedIndex()>=0) {
                String object_name = super.getString(super.getSelectedIndex());
                Image object_image = super.getImage(super.getSelectedIndex());
                if(object_image==images_[IMAGE_UP]) {
                    project_fname_ = null;
                    browseUp();
                } else if(object_image==images_[IMAGE_PROJECT]){
                    project_fname_ = object_name;
                    if(command_listener_!=null) {
                        command_listener_.commandAction(cmd_select_, this);
                    }
                } else {
                    if(browse_point_ == null) {
                        // Roots and folders are shown without their trailing separator, so it is
                        // added back here to form the directory path.
                        browse_point_ = object_name+separator_;
                    } else {
                        browse_point_ = browse_point_+object_name+separator_;
                    }
                    project_fname_ = null;
                    browse();
                }
            }
        } else {
            if(command_listener_ != null) command_listener_.commandAction(cmd, this);
        }
    }
}
