/*
 * Builds the Swing launcher screen from input fields, buttons, a notice label and link actions
 * supplied by the caller, styling and placing them without giving them behaviour of their own. The
 * constructor reads two images from the assets directory and lays out a fixed header, a scrolling
 * body with a hero image, three update cards and a sign-in sidebar, and a fixed footer. After
 * construction, updateAccount switches the view between signed-out and signed-in states by
 * swapping identity texts, hiding the credentials form and relabelling the play button.
 */
package resilient.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicScrollBarUI;

final class LauncherView extends JPanel {
    private static final Color BACKGROUND = new Color(25, 25, 25);
    private static final Color SURFACE = new Color(38, 38, 38);
    private static final Color GOLD = new Color(248, 218, 143);
    private static final Color WHITE = new Color(240, 239, 235);
    private static final Color MUTED = new Color(177, 177, 175);

    private final JLabel identity = label("Not signed in", 14, GOLD);
    private final JLabel character = label("Sign in to select your character", 16, WHITE);
    private final JPanel credentials;
    private final JButton play;

    LauncherView(Path assets, JTextField username, JPasswordField password, JLabel notice,
                 JButton signIn, JButton play, JButton signOut,
                 Runnable openCommunity, Runnable createAccount) throws IOException {
        super(new BorderLayout());
        this.play = play;
        // ImageIO.read throws when a file cannot be read and returns null when no installed reader
        // can decode it; the null check turns the second case into an IOException too, so the view
        // is not built without its artwork.
        BufferedImage logo = ImageIO.read(assets.resolve("logo.png").toFile());
        BufferedImage landscape = ImageIO.read(assets.resolve("landscape.png").toFile());
        if (logo == null || landscape == null) throw new IOException("Launcher artwork is missing.");

        setBackground(BACKGROUND);
        JPanel header = panel(new BorderLayout(30, 0), BACKGROUND, 14);
        header.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, GOLD), new EmptyBorder(12, 24, 12, 24)));
        // With cover false the logo is scaled to fit wholly inside 185 by 58 with its aspect ratio
        // kept.
        header.add(new Artwork(logo, 185, 58, false), BorderLayout.WEST);
        JPanel links = panel(new FlowLayout(FlowLayout.LEFT, 28, 18), BACKGROUND, 0);
        links.add(label("GAME", 15, GOLD));
        links.add(link("Community website  ↗", openCommunity));
        header.add(links, BorderLayout.CENTER);
        header.add(identity, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        JPanel content = new ScrollingContent();
        content.setLayout(new BorderLayout(24, 0));
        content.setBackground(BACKGROUND);
        content.setBorder(new EmptyBorder(24, 24, 24, 24));
        JPanel left = panel(new BorderLayout(0, 22), BACKGROUND, 0);
        Artwork hero = new Artwork(landscape, 740, 285, true);
        hero.setLayout(new BorderLayout());
        // Alpha 210 of 255 lets some of the hero image show through the text strip laid over its
        // bottom edge.
        JPanel heroCopy = panel(new GridLayout(0, 1, 0, 5), new Color(20, 25, 24, 210), 22);
        heroCopy.add(label("YOUR NEXT ADVENTURE", 13, GOLD));
        heroCopy.add(label("Welcome to ResilientNXT", 28, WHITE));
        heroCopy.add(label("Your character. Your adventure. Your community.", 14, WHITE));
        hero.add(heroCopy, BorderLayout.SOUTH);
        left.add(hero, BorderLayout.NORTH);

        JPanel updateSection = panel(new BorderLayout(0, 18), BACKGROUND, 0);
        JPanel updateHeader = panel(new BorderLayout(), BACKGROUND, 0);
        updateHeader.add(label("Recent Updates", 22, WHITE), BorderLayout.WEST);
        updateHeader.add(link("Community website  ↗", openCommunity), BorderLayout.EAST);
        updateSection.add(updateHeader, BorderLayout.NORTH);
        JPanel cards = panel(new GridLayout(1, 3, 16, 0), BACKGROUND, 0);
        // All three cards reuse the landscape image; the last argument sets the horizontal crop,
        // so when the scaled image is wider than the card, 0.15, 0.55 and 0.9 show its left,
        // middle and right parts.
        cards.add(card(landscape, "Play together", "Friends Chat, following and trading",
                "Connect with your friends in game.", 0.15));
        cards.add(card(landscape, "Plan your journey", "Explore the quest catalogue",
                "Browse quests, filters and quest points.", 0.55));
        cards.add(card(landscape, "Find your next upgrade", "Grand Exchange guide prices",
                "Saved prices for your next trade.", 0.9));
        updateSection.add(cards, BorderLayout.CENTER);
        left.add(updateSection, BorderLayout.CENTER);
        content.add(left, BorderLayout.CENTER);

        JPanel right = panel(new BorderLayout(0, 18), BACKGROUND, 0);
        // BorderLayout EAST honours only the preferred width, so the sidebar stays 320 pixels wide
        // while CENTER takes the rest.
        right.setPreferredSize(new Dimension(320, 600));
        right.add(new Artwork(logo, 300, 95, false), BorderLayout.NORTH);

        JPanel launcher = panel(new BorderLayout(0, 16), SURFACE, 20);
        JPanel gameButtonPanel = panel(new BorderLayout(0, 14), SURFACE, 0);
        // Primary styling gives play a gold fill with dark 21-point text; the other buttons get a
        // dark fill with gold 15-point text.
        styleButton(play, true);
        play.setPreferredSize(new Dimension(260, 58));
        gameButtonPanel.add(play, BorderLayout.NORTH);
        JPanel characterPanel = panel(new GridLayout(0, 1, 0, 8), SURFACE, 0);
        characterPanel.add(label("Character", 13, MUTED));
        character.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(90, 90, 87)), new EmptyBorder(14, 10, 14, 10)));
        characterPanel.add(character);
        gameButtonPanel.add(characterPanel, BorderLayout.CENTER);
        launcher.add(gameButtonPanel, BorderLayout.NORTH);

        credentials = panel(new GridBagLayout(), SURFACE, 0);
        GridBagConstraints c = new GridBagConstraints();
        // gridx 0 with the default relative gridy puts each added component on a new row, and
        // horizontal fill with weight 1 stretches it across the column; one constraints object
        // serves every add.
        c.gridx = 0; c.weightx = 1; c.fill = GridBagConstraints.HORIZONTAL; c.insets = new Insets(0, 0, 7, 0);
        credentials.add(label("Username", 13, WHITE), c); credentials.add(username, c);
        credentials.add(label("Password", 13, WHITE), c); credentials.add(password, c);
        for (JTextField field : new JTextField[]{username, password}) {
            field.setBackground(new Color(29, 29, 29)); field.setForeground(WHITE); field.setCaretColor(GOLD);
            field.setFont(new Font("Segoe UI", Font.PLAIN, 15));
            field.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(90, 90, 87)), new EmptyBorder(9, 10, 9, 10)));
        }
        styleButton(signIn, false); credentials.add(signIn, c);
        launcher.add(credentials, BorderLayout.CENTER);

        JPanel accountPanel = panel(new BorderLayout(0, 12), SURFACE, 0);
        notice.setFont(new Font("Segoe UI", Font.PLAIN, 12)); notice.setForeground(MUTED);
        notice.setPreferredSize(new Dimension(275, 55));
        notice.setVerticalAlignment(SwingConstants.TOP);
        // The notice has a fixed 275 by 55 size, so long text can be clipped; copying each text
        // change into the tooltip keeps the full message readable on hover.
        notice.addPropertyChangeListener("text", e -> notice.setToolTipText(notice.getText()));
        accountPanel.add(notice, BorderLayout.NORTH);
        styleButton(signOut, false); accountPanel.add(signOut, BorderLayout.CENTER);
        accountPanel.add(link("Create an account  ↗", createAccount), BorderLayout.SOUTH);
        launcher.add(accountPanel, BorderLayout.SOUTH);
        JPanel rightStack = panel(new BorderLayout(0, 18), BACKGROUND, 0);
        rightStack.add(launcher, BorderLayout.NORTH);
        JPanel supportPanel = panel(new GridLayout(0, 1, 0, 10), SURFACE, 18);
        supportPanel.add(link("Account & community website  ↗", openCommunity));
        supportPanel.add(label("Keep the launcher open while playing.", 12, MUTED));
        rightStack.add(supportPanel, BorderLayout.SOUTH);
        right.add(rightStack, BorderLayout.CENTER);
        content.add(right, BorderLayout.EAST);
        // Fixes the body's preferred height at 690, which decides when vertical scrolling starts;
        // see getScrollableTracksViewportHeight.
        content.setPreferredSize(new Dimension(1160, 690));

        JScrollPane scrollPane = new JScrollPane(content);
        scrollPane.setBorder(null);
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(10, 0));
        // A 10-pixel bar in the dark palette whose arrow buttons are zero-size, so only thumb and
        // track are visible.
        scrollPane.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
            @Override
            protected void configureScrollBarColors() { thumbColor = new Color(83, 83, 81); trackColor = BACKGROUND; }
            @Override
            protected JButton createDecreaseButton(int orientation) { return emptyButton(); }
            @Override
            protected JButton createIncreaseButton(int orientation) { return emptyButton(); }
            private JButton emptyButton() { JButton button = new JButton(); button.setPreferredSize(new Dimension(0, 0)); return button; }
        });
        scrollPane.getViewport().setBackground(BACKGROUND);
        add(scrollPane, BorderLayout.CENTER);
        // Added outside the scroll pane, so the footer stays visible while the body scrolls.
        JLabel footer = label("Private Project Built with Kotlin and not affiliated with Jagex", 11, MUTED);
        footer.setBorder(new EmptyBorder(10, 24, 12, 24));
        add(footer, BorderLayout.SOUTH);
    }

    /**
     * A null account means signed out: both labels show placeholder text and the credentials form
     * is shown; any other value appears in both labels and the form is hidden. The play label
     * depends only on gameRunning.
     */
    void updateAccount(String account, boolean gameRunning) {
        boolean signedIn = account != null;
        identity.setText(signedIn ? account : "Not signed in");
        character.setText(signedIn ? account : "Sign in to select your character");
        credentials.setVisible(!signedIn);
        play.setText(gameRunning ? "Game running" : "Play");
        // Showing or hiding the credentials changes layout sizes, so the panel is revalidated
        // before repainting.
        revalidate(); repaint();
    }

    private static JPanel card(BufferedImage image, String label, String title, String body, double focus) {
        JPanel panel = panel(new BorderLayout(), SURFACE, 0);
        Artwork artwork = new Artwork(image, 200, 142, true);
        artwork.focus = focus;
        panel.add(artwork, BorderLayout.NORTH);
        JPanel text = panel(new GridLayout(0, 1, 0, 10), SURFACE, 16);
        text.add(label(label.toUpperCase(), 11, GOLD));
        // Wrapping title and body in html lets Swing break long text across lines inside the
        // narrow card column.
        text.add(label("<html>" + title + "</html>", 17, WHITE));
        text.add(label("<html>" + body + "</html>", 13, MUTED));
        text.add(label("31 October 2026", 12, MUTED));
        panel.add(text, BorderLayout.CENTER);
        return panel;
    }

    private static JPanel panel(LayoutManager layout, Color background, int padding) {
        JPanel panel = new JPanel(layout);
        panel.setBackground(background);
        panel.setBorder(new EmptyBorder(padding, padding, padding, padding));
        return panel;
    }

    private static JLabel label(String text, int fontSize, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Segoe UI", Font.PLAIN, fontSize)); label.setForeground(color);
        return label;
    }

    /**
     * Draws a button as plain gold text with no fill, border or focus ring, so it reads as a link;
     * a click runs the action and ignores the event.
     */
    private static JButton link(String text, Runnable action) {
        JButton button = new JButton(text);
        button.setFont(new Font("Segoe UI", Font.PLAIN, 14)); button.setForeground(GOLD);
        button.setContentAreaFilled(false); button.setBorderPainted(false); button.setFocusPainted(false);
        button.setHorizontalAlignment(SwingConstants.LEFT); button.setBorder(new EmptyBorder(3, 0, 3, 0));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.addActionListener(e -> action.run());
        return button;
    }

    private static void styleButton(JButton button, boolean primary) {
        button.setFont(new Font("Segoe UI", Font.PLAIN, primary ? 21 : 15));
        button.setBackground(primary ? GOLD : new Color(52, 52, 50));
        button.setForeground(primary ? BACKGROUND : GOLD);
        button.setFocusPainted(false); button.setBorder(new EmptyBorder(11, 12, 11, 12));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private static final class ScrollingContent extends JPanel implements Scrollable {
        @Override
        public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return 20; }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page step is the visible height less 40 pixels, keeping 40 pixels of overlap, but
            // at least 20: a 600-pixel view moves 560, a 50-pixel view moves 20.
            return Math.max(20, visibleRect.height - 40);
        }

        /**
         * Matching the viewport width means there is no horizontal scrolling; the content reflows
         * to the width.
         */
        @Override
        public boolean getScrollableTracksViewportWidth() { return true; }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // The body stretches to fill the viewport only when the viewport is taller than its
            // preferred 690 pixels; otherwise it keeps that height and scrolls, by up to 90 pixels
            // in a 600-pixel viewport.
            return getParent() != null && getParent().getHeight() > getPreferredSize().height;
        }
    }

    /**
     * Paints one image scaled into its bounds with rounded corners; being non-opaque, it lets the
     * parent background show wherever the image leaves a gap.
     */
    private static final class Artwork extends JPanel {
        /**
         * focus places the image horizontally, 0 against the left edge and 1 against the right; it
         * defaults to centred and only card changes it.
         */
        private final BufferedImage image; private final boolean cover; private double focus = 0.5;
        Artwork(BufferedImage image, int width, int height, boolean cover) {
            this.image = image; this.cover = cover; setPreferredSize(new Dimension(width, height)); setOpaque(false);
        }
        @Override protected void paintComponent(Graphics graphics) {
            // Painting on a copy keeps the rendering hint and clip out of later painting; the copy
            // is disposed at the end.
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // Cover takes the larger axis ratio, so the image fills the panel and overflows one
            // axis; fit takes the smaller, so it sits inside with a gap. A 1000 by 500 image in a
            // 200 by 125 panel gives ratios 0.2 and 0.25, so cover draws it 250 by 125.
            double scale = cover
                    ? Math.max((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight())
                    : Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
            int width = (int) (image.getWidth() * scale);
            int height = (int) (image.getHeight() * scale);
            // The 14-pixel arcs round the corners, and anything drawn beyond the panel, such as
            // cropped overflow, is clipped away.
            g.clip(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 14, 14));
            // The x offset is the leftover width times focus, and the image is centred vertically.
            // In the example above the leftover is -50, so focus 0.15 draws at x = -7 after
            // truncation and focus 0.9 at x = -45.
            g.drawImage(image, (int) ((getWidth() - width) * focus), (getHeight() - height) / 2, width, height, null);
            g.dispose();
        }
    }
}
