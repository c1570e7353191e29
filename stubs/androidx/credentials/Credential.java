package androidx.credentials;

/** Stand-in for the Credential Manager sign-in service: the base of every credential it returns. */
public abstract class Credential {
}
