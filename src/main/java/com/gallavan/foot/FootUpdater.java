package com.gallavan.foot;

import com.gallavan.foot.translation.TransBundle;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * Updates the program's jars in the working folder from the update web site
 * ({@link FootConfig#UPDATE_URL}): each jar of the class path is fetched where the site's copy is
 * newer than the local one. A small window shows the progress.
 */
public class FootUpdater extends JFrame {

    /** Folder the jars are kept in: the working folder, as for FootWizard.startApplication. */
    File folder = new File(".");

    private JLabel status = new JLabel(" ");
    private JProgressBar progressBar = new JProgressBar(0, FootWizard.JARS.length);
    private boolean updateNeeded = false;


    public FootUpdater() {
        super(TransBundle.getString("updater.title"));
        status.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getContentPane().add(status, BorderLayout.CENTER);
        getContentPane().add(progressBar, BorderLayout.SOUTH);
        setSize(400, 90);
        setLocationRelativeTo(null);
    }


    /**
     * Fetches every jar that is newer on the update site, and closes the window.
     * @param showResult also tell the user when the update has finished (the update alone was asked for)
     * @return false if the site could not be reached, so the update did not finish
     */
    public boolean startUpdate(boolean showResult) {
        try {
            for (int i = 0; i < FootWizard.JARS.length; i++) {
                status.setText(TransBundle.getString("updater.checking").replace("{0}", FootWizard.JARS[i]));
                progressBar.setValue(i);
                updateJar(FootWizard.JARS[i]);
            }
        } catch (IOException e) {
            dispose();
            JOptionPane.showMessageDialog(null,
                TransBundle.getString("updater.failed").replace("{0}", FootConfig.UPDATE_URL) + "\n" + e,
                TransBundle.getString("updater.title"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        dispose();
        if (showResult) {
            JOptionPane.showMessageDialog(null,
                TransBundle.getString(updateNeeded ? "updater.updated" : "updater.uptodate"),
                TransBundle.getString("updater.title"), JOptionPane.INFORMATION_MESSAGE);
        }
        return true;
    }


    /** Whether the last update replaced any jar. */
    public boolean wasUpdateNeeded() {
        return updateNeeded;
    }


    /**
     * Replaces the local jar if the site has a newer one. A jar the site does not have is left as
     * it is.
     */
    private void updateJar(String jar) throws IOException {
        File local = new File(folder, jar);
        HttpURLConnection connection = (HttpURLConnection) new URL(FootConfig.UPDATE_URL + jar).openConnection();
        if (local.exists()) {
            connection.setIfModifiedSince(local.lastModified());
        }
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return;
        }
        status.setText(TransBundle.getString("updater.downloading").replace("{0}", jar));
        // written beside the jar first, so a broken download leaves the old jar in place
        File download = new File(folder, jar + ".part");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(download)) {
            in.transferTo(out);
        }
        if (connection.getLastModified() != 0) {
            download.setLastModified(connection.getLastModified());
        }
        if ((local.exists() && !local.delete()) || !download.renameTo(local)) {
            throw new IOException("cannot replace " + local);
        }
        updateNeeded = true;
    }
}
