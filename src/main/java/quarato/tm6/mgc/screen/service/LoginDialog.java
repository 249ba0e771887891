/*
 * Shows a form where the user types a login name and a password, with field labels taken from
 * string resources 1401 and 1402. The two getters read back whatever text is in the fields at the
 * moment they are called.
 */
package quarato.tm6.mgc.screen.service;

import quarato.tm6.mgc.application.resources.ResourceManager;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class LoginDialog extends Form {
    private TextField login_, password_;

    public LoginDialog(String title, ResourceManager manager) {
        super(title);
        login_ = new TextField(manager.getStringSafe(1401), null, 256, TextField.SENSITIVE | TextField.NON_PREDICTIVE);
        // Both fields take up to 256 characters; the password field masks its input, and
        // NEWLINE_BEFORE puts it on a line below the login field.
        password_ = new TextField(manager.getStringSafe(1402), null, 256, TextField.PASSWORD | TextField.SENSITIVE | TextField.NON_PREDICTIVE);
        login_.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND);
        password_.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_EXPAND);
        append(login_);
        append(password_);
    }

    public String getLogin() { return login_.getString(); }

    public String getPassword() { return password_.getString(); }

}
