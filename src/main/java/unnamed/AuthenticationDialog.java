package unnamed;
// PLACEHOLDER
public class AuthenticationDialog extends androidx.fragment.app.DialogFragment {
}
