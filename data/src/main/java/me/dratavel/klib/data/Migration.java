package me.dratavel.klib.data;

/** One schema step; its version and action are kept in a MigrationState. */
public final class Migration {
    private final MigrationState state;

    public Migration(int version, MigrationAction action) {
        this.state = new MigrationState(version, action);
    }

    public int version() {
        return state.getVersion();
    }

    public void apply(TransactionContext context) {
        state.apply(context);
    }

    @FunctionalInterface
    public interface MigrationAction {
        void apply(TransactionContext context);
    }
}
