/*
 * Shows a modal, fixed-size window that lists brands through a BrandPanel, with add, update,
 * delete and close buttons along the bottom. The list passed in goes to the panel, whose table
 * model edits that same list, so brands added or removed here change the caller's list. The dialog
 * is modal and is made visible at the end of the constructor, so the constructor does not return
 * until the dialog is closed. Each button click reaches actionPerformed, which handles adding
 * itself and passes update and delete to the panel.
 */
package vista.productos.brand;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;
import telrotia.TextInputDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;

import modelo.producto.Marca;

public final class BrandDialog extends JDialog implements ActionListener 
{
    private BrandPanel brandPanel;
    private IconButton addButton;
    private IconButton deleteButton;
    private IconButton updateButton;
    private IconButton cancelButton;  
    /**
     * Kept as given; the panel and its model work on this same instance.
     */
    private List<Marca>brands;

    public BrandDialog(List<Marca> brands)
    {
        super.setLayout(new BorderLayout());  
        this.brands = brands;

        brandPanel = new BrandPanel(brands);  
        addButton = new IconButton(AppStrings.ADD_LABEL + " NUEVO", "/i/marca_25x25.png", 12);
        deleteButton = new IconButton(AppStrings.DELETE_LABEL, "/i/delete_file_25x25.png", 12);
        updateButton = new IconButton(AppStrings.UPDATE_LABEL,"/i/update_25x25.png",12);
        cancelButton = new IconButton(AppStrings.CLOSE_LABEL, "/i/cancel_red_25x25.png", 12);

        super.add(brandPanel, BorderLayout.CENTER);

        JPanel panel=new JPanel(new BorderLayout());
        JPanel buttonPanel=new JPanel(new FlowLayout());
        buttonPanel.add(addButton);
        buttonPanel.add(updateButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(cancelButton);
        panel.add(buttonPanel,BorderLayout.SOUTH);
        super.add(panel,BorderLayout.SOUTH);

        addButton.addActionListener(this);
        deleteButton.addActionListener(this);
        updateButton.addActionListener(this);
        cancelButton.addActionListener(this);

        super.setModal(true);
        super.setSize(450, 350);       
        super.setLocationRelativeTo(null);
        super.setAlwaysOnTop(true);
        super.setResizable(false);
        // This must stay last: a modal setVisible(true) blocks until dispose, so all controls and
        // listeners have to be set up before it.
        super.setVisible(true);   
    }

    @Override
    public final void actionPerformed(ActionEvent ev){

        if(ev.getSource() == addButton){
            TextInputDialog tInput=new TextInputDialog(AppStrings.BRAND_LABEL, "marca_50x50.png");
            tInput.askText(this,"");
            String input=tInput.getInput();
            // An empty answer cancels the add. A name that exactly matches an existing description
            // (case-sensitive, checked through the model) gets a warning instead of a duplicate
            // row.
            if(!input.isEmpty()){
                if(!brandPanel.brandExists(input)){
                    Marca brand=new Marca(input);
                    brandPanel.addBrand(brand);
                }else{
                    AppUtils.showWarning(AppStrings.BRAND_LABEL, "LA MARCA YA EXISTE, ACTUALICE",3);
                }
            }
        }

        if (ev.getSource() == cancelButton) {this.dispose();}
        if(ev.getSource() == deleteButton){brandPanel.deleteSelected();} 
        if(ev.getSource() == updateButton){brandPanel.editSelected();}                                            
                 
    }
}
