/*
 * Drives the real window opened by Relatorio.main from a JUnit test, walking its Swing component
 * tree to find the file list, file chooser and buttons by type and label. Each test builds PDFs in
 * a temporary folder, adds them through the chooser, removes or generates through buttons, and
 * reads back the report written to the working directory. Every UI action runs on the event
 * dispatch thread. The one exception is report generation, which is fired asynchronously so the
 * modal dialog it opens can be found and closed by polling.
 */
package pdfbytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.List;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Abre a janela real através de Relatorio.main e usa os seus próprios componentes. Os relatórios
 * vão para a pasta de trabalho (target/, ver pom.xml).
 */
public class RelatorioTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private JFrame quadro;

    @Before
    public void limpar() throws Exception {
        // Clears reports left by earlier runs, because generation picks a new name such as "PDF
        // Bytes(2).txt" when the file already exists, and the tests expect to start from the plain
        // name.
        for (File antigo : new File(".").listFiles((d, nome) -> nome.startsWith("PDF Bytes"))) {
            antigo.delete();
        }
        Relatorio.main(new String[0]);
        // Frames from earlier tests were disposed and are no longer displayable, so only the
        // window just opened is kept.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof JFrame && f.isDisplayable()) {
                quadro = (JFrame) f;
            }
        }
    }

    @After
    public void fechar() throws Exception {
        SwingUtilities.invokeAndWait(quadro::dispose); //Nunca pela caixa de fechar: EXIT_ON_CLOSE
    }

    @Test
    public void adicionarListaCadaArquivoUmaVez() throws Exception {
        File a = pdf("a.pdf", 1, false), b = pdf("b.pdf", 1, false);
        clicar(">>"); //Nenhum arquivo selecionado
        assertEquals(0, lista().getItemCount());
        aprovar(a);
        selecionar(b);
        clicar(">>");
        // The second click and the second approval of a must not add duplicates, so each name
        // appears once.
        clicar(">>");
        aprovar(a);
        assertEquals(Arrays.asList("a.pdf", "b.pdf"), Arrays.asList(lista().getItems()));
    }

    @Test
    public void removerMantemListaEArquivosEmPasso() throws Exception {
        File a = pdf("a.pdf", 1, false), b = pdf("b.pdf", 1, false), c = pdf("c.pdf", 1, false);
        aprovar(a);
        aprovar(b);
        aprovar(c);
        clicar("<<"); //Nada selecionado
        assertEquals(3, lista().getItemCount());
        // Index 1 is b, the middle entry, so removal must keep a and c in their original order.
        SwingUtilities.invokeAndWait(() -> lista().select(1));
        clicar("<<");
        assertEquals(Arrays.asList("a.pdf", "c.pdf"), Arrays.asList(lista().getItems()));
        assertEquals("Erro", gerar()); //Linux não tem a ação EDIT
        String relatorio = ler("PDF Bytes.txt");
        // String.matches needs the whole text to match, and "." never crosses a line break, so
        // each ".*" stands for exactly one line: a header and one page row per single-page file.
        assertTrue(relatorio, relatorio.matches(Pattern.quote(a.getCanonicalPath()) + "\r\n.*\r\n.*\r\n\r\n"
                + Pattern.quote(c.getCanonicalPath()) + "\r\n.*\r\n.*"));
    }

    @Test
    public void relatorioTemUmaLinhaPorPaginaESemSobrescrever() throws Exception {
        File pequeno = pdf("pequeno.pdf", 3, false), grande = pdf("grande.pdf", 1, true);
        aprovar(pequeno);
        aprovar(grande);
        assertEquals("Erro", gerar());
        assertTrue(quadro.isDisplayable()); //Sem janela o programa terminaria e apagaria o relatório
        // "\\?" matches a literal question mark; the columns are separated by tabs.
        String cabecalho = "\r\n<200KB\\?\tPágina\tTamanho";
        // Three small pages give single-digit sizes. The 300×300 RGB image is 270,000 raw bytes,
        // about 263 KB, which fits 2\d\d KB and the >200KB flag.
        assertTrue(ler("PDF Bytes.txt").matches(Pattern.quote(pequeno.getCanonicalPath()) + cabecalho
                + "\r\nok\t1\t\\d KB\r\nok\t2\t\\d KB\r\nok\t3\t\\d KB\r\n\r\n"
                + Pattern.quote(grande.getCanonicalPath()) + cabecalho + "\r\n>200KB!\t1\t2\\d\\d KB"));
        // A second run must write a new file rather than replace the first one.
        assertEquals("Erro", gerar());
        assertTrue(ler("PDF Bytes(2).txt").startsWith(pequeno.getCanonicalPath()));
    }

    @Test
    public void relatorioSemArquivosOuComArquivoInvalidoNaoGrava() throws Exception {
        // With an empty list no file is written and the dialog title names the missing PDF.
        assertEquals("PDF não encontrado", gerar());
        assertFalse(new File("PDF Bytes.txt").exists());
        File falso = pasta.newFile("falso.pdf");
        // The name ends in .pdf but the content is plain text, so reading it fails and no report
        // may be left behind.
        Files.writeString(falso.toPath(), "não é um PDF");
        aprovar(falso);
        assertEquals("Erro", gerar());
        assertFalse(new File("PDF Bytes.txt").exists());
    }

    private File pdf(String nome, int paginas, boolean grande) throws Exception {
        File arquivo = new File(pasta.getRoot(), nome);
        Document documento = new Document();
        PdfWriter.getInstance(documento, new FileOutputStream(arquivo));
        documento.open();
        // Each pass starts a page and writes its number, and the report rows check the resulting
        // page count.
        for (int i = 1; i <= paginas; i++) {
            documento.newPage();
            documento.add(new Paragraph("Página " + i));
        }
        if (grande) { //Pixels aleatórios não se comprimem: a página passa de 200 KB
            byte[] pixels = new byte[300 * 300 * 3];
            // The fixed seed makes the incompressible pixels, and so the page size, the same on
            // every run.
            new Random(1).nextBytes(pixels);
            documento.add(Image.getInstance(300, 300, 3, 8, pixels));
        }
        documento.close();
        return arquivo;
    }

    /**
     * Depth-first search that returns the first match or null. The cast to JButton is only reached
     * when texto is non-null, which callers pass just for buttons.
     */
    private <T extends Component> T achar(Container raiz, Class<T> tipo, String texto) {
        for (Component c : raiz.getComponents()) {
            if (tipo.isInstance(c) && (texto == null || texto.equals(((JButton) c).getText()))) {
                return tipo.cast(c);
            }
            T dentro = c instanceof Container ? achar((Container) c, tipo, texto) : null;
            if (dentro != null) {
                return dentro;
            }
        }
        return null;
    }

    /**
     * This is the AWT list component, not a collection.
     */
    private List lista() {
        return achar(quadro, List.class, null);
    }

    private JFileChooser selecionador() {
        return achar(quadro, JFileChooser.class, null);
    }

    private void clicar(String texto) throws Exception {
        SwingUtilities.invokeAndWait(() -> achar(quadro, JButton.class, texto).doClick());
    }

    private void selecionar(File arquivo) throws Exception {
        SwingUtilities.invokeAndWait(() -> selecionador().setSelectedFile(arquivo));
    }

    private void aprovar(File arquivo) throws Exception {
        selecionar(arquivo);
        SwingUtilities.invokeAndWait(() -> selecionador().approveSelection()); //Como um duplo clique
    }

    /** Aperta "Gerar relatório" fora desta linha, fecha o diálogo modal que se abre e devolve o título. */
    private String gerar() throws Exception {
        JButton botao = achar(quadro, JButton.class, "Gerar relatório");
        // invokeAndWait would block here until the modal dialog closed, so the click is queued and
        // the dialog is found by polling.
        SwingUtilities.invokeLater(botao::doClick);
        // The sleep runs in the update step, so the first check is immediate; 600 tries of 50 ms
        // allow about 30 seconds.
        for (int espera = 0; espera < 600; espera++, Thread.sleep(50)) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    SwingUtilities.invokeAndWait(w::dispose);
                    return ((JDialog) w).getTitle();
                }
            }
        }
        throw new AssertionError("Nenhum diálogo");
    }

    private String ler(String nome) throws Exception {
        return Files.readString(new File(nome).toPath());
    }
}
