// Stand-in for the KB3 Provider, a program that is not part of this project.
// Start: java stubs/Provider.java IP PORT NAME [group]
// Joins the group (default 224.0.0.164) on UDP port 10000; on KBG it answers the sender's UDP port 11000
// with "KB3<TAB>IP<TAB>PORT<TAB>NAME"; on KBexit it ends.
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class Provider {
  public static void main(String[] args) throws Exception {
    InetAddress group = InetAddress.getByName(args.length > 3 ? args[3] : "224.0.0.164");
    byte[] answer = ("KB3\t" + args[0] + "\t" + args[1] + "\t" + args[2]).getBytes();
    try (MulticastSocket mcSock = new MulticastSocket(10000); DatagramSocket sock = new DatagramSocket()) {
      mcSock.joinGroup(group);
      System.out.println("Provider listening on " + group.getHostAddress() + ":10000");
      byte[] buf = new byte[64];
      while (true) {
        DatagramPacket request = new DatagramPacket(buf, buf.length);
        mcSock.receive(request);
        String text = new String(request.getData(), 0, request.getLength());
        System.out.println("request " + text + " from " + request.getAddress().getHostAddress());
        if (text.equals("KBexit"))
          return;
        if (text.equals("KBG"))
          sock.send(new DatagramPacket(answer, answer.length, request.getAddress(), 11000));
      }
    }
  }
}
