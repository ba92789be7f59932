package pdfbytes;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;

import java.awt.Desktop;
import java.awt.List;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Esta aplicação foi destinado a oferecer um inventário de tamanhos de PDF por página.
 * Este inventário é importante quando se deseja saber quais páginas têm tamanhos
 * problemáticos para um dado fim. As páginas acima de 200KB são destacadas.
 */
public class Relatorio {
    
    public static void main(String[] args) {
        
        //Constrói janela
        JFrame quadro = new JFrame("Geração de relatório de tamanhos (em KB) de páginas de PDFs");
        quadro.setSize(800, 400);
        // getRootPane() is not yet shown at this point, so the frame ends up centred on the
        // screen.
        quadro.setLocationRelativeTo(quadro.getRootPane());
        // Closing the window ends the program.
        quadro.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel janela = new JPanel();
        
        //Componentes
        
        final JFileChooser selecionador = new JFileChooser(); //Selecionador de arquivos PDF
        // The filter limits what the chooser lists to .pdf names. It does not check file contents.
        selecionador.setFileFilter(new FileNameExtensionFilter("Documentos PDF", "pdf"));
        final JButton adicionar = new JButton();
        final JButton remover = new JButton();
        final ScrollPane rolagem = new ScrollPane();
        final List lista = new List();
        final JButton gerarrelatorio = new JButton();

        // With the control buttons hidden, approval comes only from a double-click or Enter in the
        // chooser, which this listener handles.
        selecionador.setControlButtonsAreShown(false);
        adicionar.setText(">>");
        remover.setText("<<");
        gerarrelatorio.setText("Gerar relatório");
        rolagem.add(lista);
        
        //"Leiaute"
        GroupLayout layoutdajanela = new GroupLayout(janela);
        janela.setLayout(layoutdajanela);

        //Adicionar janela conteúdo
        quadro.add(janela);

        //Arrumar componentes dentro da janela
        layoutdajanela.setHorizontalGroup(
            layoutdajanela.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layoutdajanela.createSequentialGroup()
                .addComponent(selecionador, GroupLayout.PREFERRED_SIZE, 470, GroupLayout.PREFERRED_SIZE)
                .addGroup(layoutdajanela.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layoutdajanela.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layoutdajanela.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(adicionar)
                            .addComponent(remover))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(rolagem, GroupLayout.PREFERRED_SIZE, 244, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layoutdajanela.createSequentialGroup()
                        .addGap(133, 133, 133)
                        .addComponent(gerarrelatorio)))
                .addContainerGap(59, Short.MAX_VALUE))
        );
        layoutdajanela.setVerticalGroup(
            layoutdajanela.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layoutdajanela.createSequentialGroup()
                .addGroup(layoutdajanela.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.LEADING, layoutdajanela.createSequentialGroup()
                        .addGap(136, 136, 136)
                        .addComponent(adicionar)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(remover))
                    .addComponent(selecionador, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 371, Short.MAX_VALUE)
                    .addGroup(layoutdajanela.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(rolagem, GroupLayout.DEFAULT_SIZE, 328, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(gerarrelatorio)))
                .addContainerGap())
        );
        
        //Ouvintes(listeners). Estes são necessários para que a nossa aplicação saiba o que fazer quando uma ação é iniciada através de um evento do usuário em relação a um dos componentes (ex.: botão, slider, etc)
        
        //Variáveis importantes para este método declaradas aqui para sua visibilidade aos ouvintes
        final ArrayList<File> listareal = new ArrayList<>();//Arquivos selecionados, na mesma ordem dos nomes exibidos na lista
        
        // Adds the approved file to the list, unless it is already there.
        ActionListener actionlistener = new ActionListener() { //Ouvinte que captura o evento de aprovação através do método "actionPerformed"
            @Override
            public void actionPerformed(ActionEvent evento) {
                // This is the chooser the listener was added to. The local name hides the outer
                // variable of the same name.
                JFileChooser selecionador = (JFileChooser) evento.getSource();
                //Testa para saber se o evento é de aprovação da seleção
                if (evento.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
                    File arquivoselecionado = selecionador.getSelectedFile();
                    // Duplicates are detected with File.equals, which compares paths rather than
                    // file contents.
                    if (!listareal.contains(arquivoselecionado)) {
                        listareal.add(arquivoselecionado);
                        lista.add(arquivoselecionado.getName());
                    }
                }             
            }
        };
        selecionador.addActionListener(actionlistener); //Depois adicionamos o ouvinte ao componente propriamente dito
        
        ActionListener botaoadicionar = new ActionListener() { //Ouvinte do botão ">>"
            @Override
            public void actionPerformed(ActionEvent evento) {
                // The action command defaults to the button text, so this matches only the ">>"
                // button.
                if (evento.getActionCommand().equals(adicionar.getText())) {
                    File arquivoselecionado = selecionador.getSelectedFile();
                    //Nenhum arquivo selecionado: nada a adicionar
                    if (arquivoselecionado != null && !listareal.contains(arquivoselecionado)) {
                        listareal.add(arquivoselecionado);
                        lista.add(arquivoselecionado.getName());
                    }
                }
            }
        };
        adicionar.addActionListener(botaoadicionar);
        
        ActionListener botaoremover = new ActionListener() { //Ouvinte do botão "<<"
            @Override
            public void actionPerformed(ActionEvent evento) {
                //Só remove se houver um item selecionado na lista
                if (evento.getActionCommand().equals(remover.getText()) && lista.getSelectedIndex() >= 0) {
                    // listareal and lista hold the same files in the same order, so the same index
                    // is removed from both. lista is changed last, so both calls read the same
                    // selected index.
                    listareal.remove(lista.getSelectedIndex());
                    lista.remove(lista.getSelectedIndex());
                }
            }
        };
        remover.addActionListener(botaoremover);
        
        ActionListener botaodegeracaolistener = new ActionListener(){ //Ouvinte do botão "Gerar relatório"
            @Override
            public void actionPerformed(ActionEvent evento) {
                if(evento.getActionCommand().equals(gerarrelatorio.getText())){
                    // The window stays open: closing the only window would end the program, and
                    // deleteOnExit would then delete the report at once.
                    elaborarRelatorio(listareal);
                }
            }
        };
        gerarrelatorio.addActionListener(botaodegeracaolistener);
        
        quadro.setVisible(true); //Exibir
    }
    
    /**
     * Builds a tab-separated report with the size of each page of each file, in list order. It
     * writes the report to a text file in the working directory and opens it for editing. Any
     * failure stops the report and shows an error dialog.
     */
    public static void elaborarRelatorio(ArrayList<File> listadearquivos){
        String relatorio = "";
        
        try {
            //Passar pelos arquivos da lista
            for(int i = 0; i < listadearquivos.size(); i++){
                final PdfReader arquivopdf = new PdfReader(listadearquivos.get(i).getCanonicalPath()); //Arquivo a ser lido de acordo com a posição na lista
                // The blank-line separator goes only between files. The header is written even for
                // a PDF with no pages, so the report is never empty once a file was read.
                relatorio += (relatorio.isEmpty() ? "" : "\r\n\r\n") + listadearquivos.get(i).getCanonicalPath() + "\r\n<200KB?\tPágina\tTamanho";

                //Passar por cada página do PDF
                for(int j = 1; j <= arquivopdf.getNumberOfPages(); j++){

                    //Para cada página, um documento definitivamente separado
                    final Document documento = new Document();
                    //Para esta página, um fluxo do byte de saída definitivamente separado
                    final ByteArrayOutputStream saida = new ByteArrayOutputStream();
                    //Copiador para esta página
                    final PdfCopy copia = new PdfCopy(documento, saida);

                    //Abre o documento para receber a página
                    documento.open();

                    // The page is copied alone into its own new document, so saida.size() counts
                    // this page with the resources it uses. A resource shared by many pages is
                    // counted again for each of them.
                    copia.addPage(copia.getImportedPage(arquivopdf, j));

                    //Fecha o documento. Não é possível mais alterá-lo.
                    documento.close();

                    //Reporta o tamanho em KB
                    relatorio += "\r\n" + (saida.size() > 204800 ? ">200KB!" : "ok") + "\t" + j + "\t" + Math.round(saida.size() / 1024f) + " KB";
                }
                arquivopdf.close(); //Libera o arquivo PDF
            }
            
            // Because each file writes a header, the report is empty only when no file was chosen.
            if(relatorio.isEmpty()){
                JOptionPane.showConfirmDialog(null, "Por favor, execute este programa numa pasta com PDFs.\nSerá gerado um relatório com o tamanho de cada página de cada PDF.", "PDF não encontrado", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
                return; //Não continua
            }
            
            //Gravar o relatório num arquivo de texto temporário
            String sufixo = "";
            // Looks for a free file name so older reports are not overwritten: "PDF Bytes.txt"
            // first, then "PDF Bytes(2).txt", "PDF Bytes(3).txt" and so on.
            for(int i = 2; new File("PDF Bytes" + sufixo +".txt").exists(); sufixo = "(" + (i++) + ")");
            
            // The name is built the same way as in the search above, so the free name found there
            // is the one written.
            BufferedWriter escrita = new BufferedWriter(new FileWriter("PDF Bytes" + sufixo + ".txt"));
            escrita.write(relatorio);
            escrita.close();

            //Abrir o arquivo de texto temporário
            final File log = new File("PDF Bytes" + sufixo + ".txt");
            // Opens the report in the editor registered for .txt files.
            Desktop.getDesktop().edit(log.getCanonicalFile());

            //Excluir o arquivo quando o programa terminar
            log.deleteOnExit();
        } catch(Exception e){
            JOptionPane.showConfirmDialog(null, e.getStackTrace(), "Erro", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
        }
    }
}
