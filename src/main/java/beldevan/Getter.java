/*
 * Finds a server on the local network by multicasting a short request and waiting for a unicast
 * reply, then launches a jar with the server's address and port and exits. Each attempt starts a
 * Receive thread that binds UNI_PORT and writes the reply fields into this object. Meanwhile the
 * constructor sends the request and spins on the shared receiving flag. If no address arrives
 * within the attempt limit, an InputUrlPort dialog asks the user instead.
 */
package beldevan;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class Getter {
  //ポート
  static final int MULTI_PORT = 10000; //マルチキャスト(送信)
  /**
   * Requests go to the multicast group on MULTI_PORT, and the answer is expected as an ordinary
   * datagram on UNI_PORT, which Receive binds anew for each attempt.
   */
  static final int UNI_PORT = 11000; //ユニキャスト(受信)
  //バッファサイズ　
  static final int BUFSIZE = 64;
  //取得結果
  String kbSvIP = null;
  /**
   * Set from tab-separated fields 1, 2 and 3 of the reply by the receive thread; kbSvIP staying
   * null is what keeps the request loop running.
   */
  String kbSvPort = null;
  String kbSvName = null;
  
  //設定値
  static String address = "224.0.0.164";
  static String jarName = "kb3";
  
  PleaseWait pw; //しばらくお待ち下さい 表示

  /**
   * Starts at 1 and the loop runs while times < maxTimes, so the default maxTimes of 4 gives three
   * attempts, numbered 1 to 3.
   */
  int times = 1; //現在のリクエスト実行回数
  static int maxTimes = 4; //リクエストの最大実行回数
  static int recvWait = 2000; //応答受付待ち時間(ms)
    
  /**
   * Optional positional arguments, in order: attempt limit, reply timeout in ms, jar name without
   * .jar, multicast group address; a non-numeric first or second argument makes parseInt throw.
   */
  public static void main(String[] args) {
    //引数
    if (args.length >= 1)
      maxTimes = Integer.parseInt(args[0]);
    if (args.length >= 2)
      recvWait = Integer.parseInt(args[1]);
    if (args.length >= 3)
      jarName = args[2];
    if (args.length >= 4)
      address = args[3];
    
    new Getter(address);
  }
  
  public Getter(String ip) {
    System.out.println("Getter(" + ip + ")");
    
    pw = new PleaseWait();
    try{
      Thread.yield();
      // Keeps the waiting window on screen for 1.5 s before the first request; an interrupt just
      // ends the pause early.
      Thread.sleep(1500); //「しばらくお待ち下さい」の表示時間
    } catch(Exception e){};
    
    while(kbSvIP == null && times < maxTimes) {
      MulticastSocket mcSock = null; //マルチキャスト 送信
        //受信：受信スレッドを使う
      InetAddress mcIpadr = null;
      // A fresh receive thread per attempt, started before the request is sent so that it can be
      // listening when the reply comes back.
      Receive receiver = new Receive(this); //受信スレッド
      receiver.start();
      byte TTL = 1; //LAN内のみ
      byte[] buf = new byte[BUFSIZE];

      try {
        mcIpadr = InetAddress.getByName(ip);
        Thread.yield();
        // multicast 送信
        System.out.println("\n>> " + times + " 回目の処理");
        System.out.println("要求はじめ");
          //maxTimes == 9999の場合は終了要求を送る
        buf = (maxTimes == 9999)? "KBexit".getBytes(): "KBG".getBytes();
        DatagramPacket sendPacket = new DatagramPacket(buf, buf.length, mcIpadr, MULTI_PORT);
        
        mcSock = new MulticastSocket();
        mcSock.setTimeToLive(TTL);
        mcSock.joinGroup(mcIpadr);
        mcSock.send(sendPacket);
        mcSock.leaveGroup(mcIpadr);
        System.out.println("要求終わり");

        // Spins until the receive thread clears receiving, which it does after a reply or once
        // recvWait ms pass without one.
        while(receiving) {
          Thread.yield();
        }
      } catch (SocketException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        // mcSock is still null only when the group address lookup or socket creation threw, so no
        // request was sent and the program gives up.
        if (mcSock != null) {
          mcSock.close();
          if (maxTimes == 9999)
            exit();
        } else {
          System.out.println("Providerへの要求の送信に失敗しました。終了します。");
          exit();
        }
      }
      System.out.println("----");
      pw.setCount(times);
      times++;
    }
    System.out.println("kbSvIP=" + kbSvIP + ", kbSvPort=" + kbSvPort);
    // No reply in any attempt: hide the waiting window and let the user type the address and port
    // instead.
    if (kbSvIP == null || kbSvPort == null) {
      hidePleaseWait();
      System.out.println("hide!");
      String[] addresses = getHostAddresses();
      String hostAddress = (addresses.length > 0)?
          addresses[0] : //get from this hosts first address
          "127.0.0.1"; //default
      InputUrlPort iup = new InputUrlPort(hostAddress);
      // The dialog is modal, so its constructor returns only after it is closed; closing it
      // without OK ends the program.
      if(! iup.isOKPressed())
        exit();
      kbSvIP = iup.getUrl();
      kbSvPort = iup.getPort();
    }
    String cmd = "java -jar " + jarName + ".jar " + kbSvIP + " " + kbSvPort;
    System.out.println(jarName + ".jarの実行 \n> " + cmd);
    try{
      Runtime.getRuntime().exec(cmd);
    } catch (IOException e) {
      e.printStackTrace();
        System.out.println(" > 失敗しました。");
    } finally {
      // Exits whether or not the launch succeeded, without waiting for the started process.
      exit();
    }
  }
  
  
  /////////////////////////////////  受信スレッド  /////////////////////////////////////
  boolean receiving = false;
    //受信スレッドを使う
  static class Receive extends Thread {
    DatagramSocket urSock;
    byte[] buf;
    private final Getter getter;
    public Receive(Getter getter) {
      this.getter = getter;
      urSock = null;
    }
    public void run() {
      getter.receiving = true;
      try {
        System.out.println("受信はじめ");
        urSock = new DatagramSocket(UNI_PORT);
        buf = new byte[BUFSIZE];
        DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);
        // receive blocks at most recvWait ms; a timeout throws SocketTimeoutException, an
        // IOException, so the fields stay unchanged and only the flag is cleared.
        urSock.setSoTimeout(recvWait); //タイムアウト
        urSock.receive(recvPacket);
        String recvData = new String(recvPacket.getData(), 0, recvPacket.getLength());
        String[] params = recvData.split("\t");
        getter.kbSvIP = params[1];
        getter.kbSvPort = params[2];
        getter.kbSvName = params[3];
          //目的のサーバーから応答があった場合
        System.out.println("kbSvIP=" + getter.kbSvIP);
        System.out.println("kbSvPort=" + getter.kbSvPort);
        System.out.println("kbSvName=" + getter.kbSvName);
        System.out.println("受信終わり");
      } catch (SocketException e) {
        e.printStackTrace();
        System.out.println("受信失敗");
      } catch (IOException e) {
        e.printStackTrace();
        System.out.println("受信失敗");
      } finally {
        // Closing the socket frees UNI_PORT so the next attempt's thread can bind it again.
        if (urSock != null)
          urSock.close();
      }
        //受信終了
      getter.receiving = false;
    }
}
  //////////////////////////////////  Thread  //////////////////////////////////////
  
  //終了
  void exit() {
    hidePleaseWait();
    // The constructor ends here with status 164, whether the jar was launched or the user
    // cancelled.
    System.exit(164);
  }
  
  //////////////////////////////////  表示系  //////////////////////////////////////
  public void hidePleaseWait() {
    try {
      pw.setVisible(false);
      pw.dispose();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  // しばらくお待ち下さい 表示
  class PleaseWait extends JWindow {
    JLabel count = new JLabel("");
    public PleaseWait() {
      JPanel cp;
      setSize(300, 64);
      cp = (JPanel)getContentPane();
      cp.setBorder(BorderFactory.createLineBorder(Color.darkGray));
      cp.setLayout(new FlowLayout(FlowLayout.CENTER));
      cp.setBackground(new Color(248, 248, 248)); //白:(255,255,255)
      cp.add(new JLabel(new ImageIcon(getClass().getResource("kb.gif"))));
      cp.add(new JLabel("しばらくお待ち下さい "));
      cp.add(count);
      center(this);
      show();
    }
    public void setCount(int c) {
      count.setText("(" + c + ")");
      repaint();
    }
  }
  
  //中央配置
  public static void center(Window w) {
    // Clamps the window size to the screen, then centres it; e.g. a 300x64 window on a 1920x1080
    // screen lands at (810, 508).
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Get the frame size
    Dimension frameSize = w.getSize();
    // Make sure the frame isn't bigger than the screen
    if (frameSize.height > screenSize.height)
      frameSize.height = screenSize.height;
    if (frameSize.width > screenSize.width)
      frameSize.width = screenSize.width;
    w.setLocation((screenSize.width - frameSize.width) / 2,
                               (screenSize.height - frameSize.height) / 2);
  }
  /**
     * 現在のHostのループバック以外のIPv4アドレスを全て取得
     * @see NetworkInterface#getNetworkInterfaces()
     * @see InetAddress#getHostAddress()
     * @see InetAddress#isLoopbackAddress()
     * @return ホストのIPv4アドレスの配列
     */
  public String[] getHostAddresses() {
    // Stays empty when the interface list cannot be read, giving a zero-length array.
    Vector addresses = new Vector(5, 5);
    Enumeration enuIfs = null;
    try {
      enuIfs = NetworkInterface.getNetworkInterfaces();
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (enuIfs != null) {
      int num = 0;
      while (enuIfs.hasMoreElements()) {
        System.out.println("NetworkInterface [" + (num++) + "]");
        NetworkInterface ni = (NetworkInterface) enuIfs.nextElement();
        System.out.println("  DisplayName:\t" + ni.getDisplayName());
        System.out.println("  Name:\t" + ni.getName());
        Enumeration enuAddrs = ni.getInetAddresses();
        while (enuAddrs.hasMoreElements()) {
          InetAddress address = (InetAddress) enuAddrs.nextElement();
          System.out.println("    Address:\t" + address.getHostAddress());
          // Keeps only non-loopback addresses that pass the dot-count IPv4 test, in interface
          // enumeration order.
          if (!address.isLoopbackAddress() && isInet4Address(address))
            addresses.add(address.getHostAddress());
        } //end enuAddrs
      } //end enuIfs
    }
    String[] ret = new String[addresses.size()];
    for (int i = 0; i < addresses.size(); i++)
      ret[i] = (String) addresses.get(i);
    return ret;
  }

  boolean isInet4Address(InetAddress inetAddress) {
    String address = inetAddress.getHostAddress();
    int count = 0;
    int n = address.length();
    for (int i = 0; i < n; i++) {
      if (address.substring(i, i + 1).equals(".")) {
        count++;
      }
    }
    return (count == 3);
  }

}
