/*
 * Turns each message into a ReportEvent with this sender's fixed source and debug flag and passes
 * it to the ReportManager.getInstance() object.
 */
package com.valneria.gpm.report2;

import com.valneria.gpm.util.ReportManager;

public class ReportSender
  implements ReportListener
{
  private boolean debug;
  private String source;
  
  public ReportSender(String source, boolean debug)
  {
    this.source = source;
    this.debug = debug;
  }
  
  @Override
  public void send(String message)
  {
    ReportEvent event = new ReportEvent(this.source, message, this.debug);
    ReportManager.getInstance().addReport(event);
  }
}
