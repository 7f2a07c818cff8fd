/*
 * Modal dialog that asks for a server address and port when none was discovered. Its constructor
 * blocks until the dialog is hidden, after which the caller reads the two fields and whether OK
 * was pressed.
 */
package beldevan;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class InputUrlPort extends JDialog {
  InformLabel lblAlert = new InformLabel(Font.BOLD,
    "<html>サーバからURLとPortを取得できませんでした。<br>「KB3サーバ情報」を参照し、入力して下さい。</html>");
  InformLabel lblUrl = new InformLabel(Font.BOLD, "URL");
  InformLabel lblPort = new InformLabel(Font.BOLD, "Port");
  InformText txtUrl = new InformText(Font.PLAIN, "127.0.0.1");
  InformText txtPort = new InformText(Font.PLAIN, "8080");
  
  JButton btnOK = new JButton("OK");
  
  /**
   * Set only by the OK button; closing the window another way leaves it false.
   */
  boolean isOKPressed = false;
  
  public InputUrlPort(String hostAddress) {
    txtUrl.setText(hostAddress.substring(0, hostAddress.lastIndexOf(".") + 1));
    
    JPanel cp = (JPanel)getContentPane();
    cp.setLayout(new BorderLayout(16, 16));
    cp.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
    
    JPanel pnlUrlPort = new JPanel(new FlowLayout(FlowLayout.CENTER));
    JPanel pnlLbls = new JPanel(new GridLayout(2, 1, 4, 4));
    JPanel pnlTxas = new JPanel(new GridLayout(2, 1, 4, 4));
    JPanel pnlBtn = new JPanel(new FlowLayout(FlowLayout.CENTER));
    
    pnlLbls.add(lblUrl);
    pnlTxas.add(txtUrl);
    pnlLbls.add(lblPort);
    pnlTxas.add(txtPort);
    pnlUrlPort.add(pnlLbls);
    pnlUrlPort.add(pnlTxas);
    
    // Caret at the end so typing continues after the prefilled text.
    txtUrl.setCaretPosition(txtUrl.getText().length());
    txtPort.setCaretPosition(txtPort.getText().length());
    
    pnlBtn.add(btnOK);
    
    
    cp.add(lblAlert, BorderLayout.NORTH);
    cp.add(pnlUrlPort, BorderLayout.CENTER);
    cp.add(pnlBtn, BorderLayout.SOUTH);
    
    btnOK.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          isOKPressed = true;
          setVisible(false);
        }
      });
    
    // Modal, so setVisible(true) below does not return until OK hides the dialog or it is closed.
    setModal(true);
    pack();
    Getter.center(this);
    setVisible(true);
  }
  
  public String getUrl() {
    return txtUrl.getText();
  }
  
  public String getPort() {
    return txtPort.getText();
  }
  public boolean isOKPressed() {
    return isOKPressed;
  }
  
  //情報表示ラベル
  class InformLabel extends JLabel {
    public InformLabel(int style, String text) {
      super(text);
      // Keeps the default font family but sets the given style at size 14.
      setFont(new Font(getFont().getName(), style, 14));
      setOpaque(false);
    }
  }
  
  //情報表示テキストフィールド
  class InformText extends JTextField {
    public InformText(int style, String text) {
      // 18 columns sets the preferred width of the field.
      super(text, 18);
      setFont(new Font(getFont().getName(), style, 14));
    }
  }
}
