/*
 * Shows every license of the given IUs in one scrolling read-only text, followed by a pair of
 * accept and decline radio buttons. Each license becomes a block headed by the IU's name, id and
 * version, and blocks are separated by blank lines. Pressing OK records whether the accept radio
 * is selected. Callers open the dialog and then read isLicensesAccepted.
 */
package com.ti.ccstudio.app.center.internal.license;

import com.ti.ccstudio.app.center.internal.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the license of each IU that has one and asks the user to accept or decline them all.
 */
@SuppressWarnings("nls")
public class LicenseAgreementsDialog extends Dialog {

    private final IInstallableUnit[] ius;
    private Button acceptButton;
    /**
     * Stays false unless OK is pressed while accept is selected; Cancel never reaches okPressed,
     * so it also leaves false.
     */
    private boolean licensesAccepted;

    public LicenseAgreementsDialog(Shell parentShell, IInstallableUnit[] ius) {
        super(parentShell);
        this.ius = ius;
        // RESIZE is added to the default style so the user can enlarge the dialog to read long
        // license text.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Messages.LicenseAgreementDialogTitle);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        List<String> texts = new ArrayList<String>();
        for (IInstallableUnit iu : ius) {
            // An IU with two licenses adds two blocks and one with none adds nothing, so if no IU
            // has a license the text is empty. For example, name "X", id "a.b" and version 1.0.0
            // give "X (a.b 1.0.0)", a blank line, then the body.
            for (ILicense license : iu.getLicenses(null)) {
                texts.add(iu.getProperty(IInstallableUnit.PROP_NAME, null) + " (" + iu.getId() + " " + iu.getVersion() + ")\n\n" + license.getBody());
            }
        }
        Text text = new Text(area, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        text.setText(String.join("\n\n", texts));
        GridData data = new GridData(GridData.FILL_BOTH);
        // These hints set the text's preferred size in pixels, which fixes the dialog's initial
        // size; the text fills any extra space after a resize.
        data.widthHint = 500;
        data.heightHint = 300;
        text.setLayoutData(data);
        acceptButton = new Button(area, SWT.RADIO);
        acceptButton.setText("I &accept the terms of the license agreements");
        // No reference to the decline button is kept. Both radios share one parent, so selecting
        // either clears the other, and neither starts selected, so OK with no choice counts as a
        // decline.
        new Button(area, SWT.RADIO).setText("I do &not accept the terms of the license agreements");
        return area;
    }

    @Override
    protected void okPressed() {
        // Read before super.okPressed, which closes the dialog and disposes its widgets, after
        // which the button can no longer be queried.
        licensesAccepted = acceptButton.getSelection();
        super.okPressed();
    }

    public boolean isLicensesAccepted() {
        return licensesAccepted;
    }
}
