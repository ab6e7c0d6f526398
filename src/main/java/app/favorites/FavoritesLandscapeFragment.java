package app.favorites;

/** The favourites screen for the "Landscape" layout, opened by the portrait list's FAB. */
public class FavoritesLandscapeFragment extends FavoritesFragment {
}
