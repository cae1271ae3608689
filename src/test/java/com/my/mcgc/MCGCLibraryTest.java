package com.my.mcgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// каждый вызов библиотеки против заглушки игрового сервера из stubs/
@RunWith(RobolectricTestRunner.class)
public class MCGCLibraryTest {
    private GameServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = new GameServer(0);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    // результат коллбэка, который ждём в главном потоке
    private static class Got<T> {
        T mValue;
        MCGCException mEx;
        boolean mDone;

        void set(T value, MCGCException ex) {
            mValue = value;
            mEx = ex;
            mDone = true;
        }
    }

    private interface Call<T> {
        void run(Got<T> got);
    }

    private static <T> Got<T> await(Call<T> call) throws InterruptedException {
        Got<T> got = new Got<T>();
        call.run(got);
        long end = System.currentTimeMillis() + 10000;
        while (!got.mDone) {
            assertTrue("no callback", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return got;
    }

    private static <T> T ok(Call<T> call) throws InterruptedException {
        Got<T> got = await(call);
        if (got.mEx != null)
            fail("error " + got.mEx.code());
        return got.mValue;
    }

    private static int error(Call<Object> call) throws InterruptedException {
        Got<Object> got = await(call);
        assertNull(got.mValue);
        return got.mEx.code();
    }

    private void login(long playerId) {
        MCGC.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + mServer.port(), playerId);
    }

    private MCGCMatchRequest create(long creator, String key) throws InterruptedException {
        login(creator);
        MCGCMatchRequest request = new MCGCMatchRequest();
        request.setSearchKey(key);
        return ok(g -> request.create(g::set));
    }

    // запрос игрока 1, подтверждённый игроком 2, затем игроком 1
    private MCGCMatchRequest confirmed() throws InterruptedException {
        MCGCMatchRequest request = create(1, "chess");
        login(2);
        ok(g -> request.confirm(g::set));
        login(1);
        return ok(g -> request.confirm(g::set));
    }

    // матч глазами игрока 1
    private MCGCMatch match() throws InterruptedException {
        MCGCMatchRequest request = confirmed();
        return ok(g -> MCGCMatch.createFromRequest(request, g::set));
    }

    private static List<Long> ids(List<MCGCMatchRequest> requests) {
        List<Long> result = new ArrayList<Long>();
        for (MCGCMatchRequest request : requests)
            result.add(request.requestId());
        return result;
    }

    // обе стороны готовы, ход первой
    private MCGCMatch ready() throws InterruptedException {
        MCGCMatch match = match();
        login(2);
        ok(g -> match.sendReady(MCGCMatchTurn.createWithData("black"), g::set));
        login(1);
        return ok(g -> match.sendReady(MCGCMatchTurn.createWithData("white"), g::set));
    }

    @Test
    public void createMakesAWaitingRequestOfThePlayer() throws Exception {
        login(1);
        MCGCMatchRequest request = new MCGCMatchRequest();
        request.setSearchKey("chess");
        request.setSearchParam(7);
        request.setTimeout(60);
        assertEquals(request, ok(g -> request.create(g::set)));
        assertEquals(1, request.requestId());
        assertEquals(MCGCMatchRequestStatus.WAITING, request.status());
        assertEquals(1, request.creatorId());
        assertEquals(-1, request.opponentId());
        assertEquals("chess", request.searchKey());
        assertEquals(7, request.searchParam());
        assertFalse(request.isCreatorConfirmed());
    }

    @Test
    public void searchFindsOtherPlayersWaitingRequestsByKeyAndParam() throws Exception {
        MCGCMatchRequest chess = create(1, "chess");
        MCGCMatchRequest go = create(1, "go");
        create(2, "chess");
        List<MCGCMatchRequest> all = ok(g -> MCGCMatchRequest.search(null, g::set));
        assertEquals(List.of(chess.requestId(), go.requestId()), ids(all));
        MCGCSearchParams params = new MCGCSearchParams();
        params.setSearchKey("chess");
        List<MCGCMatchRequest> found = ok(g -> MCGCMatchRequest.search(params, g::set));
        assertEquals(List.of(chess.requestId()), ids(found));
        assertEquals(1, found.get(0).creatorId());
        params.setSearchParam(5);
        List<MCGCMatchRequest> none = ok(g -> MCGCMatchRequest.search(params, g::set));
        assertEquals(0, none.size());
    }

    @Test
    public void loadListsCreatedAndAnsweredRequests() throws Exception {
        MCGCMatchRequest own = create(1, "chess");
        MCGCMatchRequest other = create(2, "go");
        create(3, "go");
        login(1);
        ok(g -> other.confirm(g::set));
        List<MCGCMatchRequest> list = ok(g -> MCGCMatchRequest.load(g::set));
        assertEquals(List.of(own.requestId(), other.requestId()), ids(list));
        assertEquals(1, list.get(1).opponentId());
    }

    @Test
    public void updateMergesTheOpponentsAnswer() throws Exception {
        MCGCMatchRequest request = create(1, "chess");
        login(2);
        List<MCGCMatchRequest> found = ok(g -> MCGCMatchRequest.search(null, g::set));
        MCGCMatchRequest answer = found.get(0);
        ok(g -> answer.confirm(g::set));
        login(1);
        assertEquals(-1, request.opponentId());
        ok(g -> request.update(g::set));
        assertEquals(2, request.opponentId());
        assertTrue(request.isOpponentConfirmed());
        assertEquals(MCGCMatchRequestStatus.WAITING, request.status());
    }

    @Test
    public void confirmByBothStartsTheRound() throws Exception {
        MCGCMatchRequest request = confirmed();
        assertTrue(request.isCreatorConfirmed());
        assertTrue(request.isOpponentConfirmed());
        assertEquals(MCGCMatchRequestStatus.STARTED, request.status());
        assertEquals(1, request.matchId());
    }

    @Test
    public void declineCancelsTheRequest() throws Exception {
        MCGCMatchRequest request = create(1, "chess");
        login(2);
        ok(g -> request.confirm(g::set));
        ok(g -> request.decline(g::set));
        assertEquals(MCGCMatchRequestStatus.CANCELED, request.status());
        assertTrue(request.endTime() > 0);
    }

    @Test
    public void deleteRemovesTheRequestFromTheList() throws Exception {
        MCGCMatchRequest request = create(1, "chess");
        ok(g -> request.delete(g::set));
        assertEquals(MCGCMatchRequestStatus.DELETED, request.status());
        List<MCGCMatchRequest> list = ok(g -> MCGCMatchRequest.load(g::set));
        assertEquals(0, list.size());
    }

    @Test
    public void createFromRequestLoadsTheRound() throws Exception {
        MCGCMatch match = match();
        assertEquals(1, match.matchId());
        assertEquals(1, match.getPlayerId(MCGCMatchParticipant.FIRST));
        assertEquals(2, match.getPlayerId(MCGCMatchParticipant.SECOND));
        assertEquals(MCGCMatchParticipant.FIRST, match.getCurrentPlayerParticipant());
        assertEquals(MCGCMatchStatus.UNKNOWN, match.status());
        assertEquals(MCGCMatchResult.UNKNOWN, match.result());
        assertTrue(match.startTime() > 0);
    }

    @Test
    public void loadFiltersMatchesByFinish() throws Exception {
        MCGCMatch finished = match();
        ok(g -> finished.finish(MCGCMatchResult.TIE, g::set));
        MCGCMatch open = match();
        List<MCGCMatch> all = ok(g -> MCGCMatch.load(MCGCMatchFilter.ALL, g::set));
        assertEquals(2, all.size());
        List<MCGCMatch> opened = ok(g -> MCGCMatch.load(MCGCMatchFilter.OPENED, g::set));
        assertEquals(1, opened.size());
        assertEquals(open.matchId(), opened.get(0).matchId());
        List<MCGCMatch> done = ok(g -> MCGCMatch.load(MCGCMatchFilter.FINISHED, g::set));
        assertEquals(1, done.size());
        assertEquals(MCGCMatchResult.TIE, done.get(0).result());
    }

    @Test
    public void updateShowsTheOtherSidesMoves() throws Exception {
        MCGCMatch match = ready();
        login(2);
        List<MCGCMatch> list = ok(g -> MCGCMatch.load(MCGCMatchFilter.ALL, g::set));
        MCGCMatch theirs = list.get(0);
        login(1);
        ok(g -> match.sendTurn(MCGCMatchTurn.createWithData("e2e4"), g::set));
        login(2);
        assertEquals(MCGCMatchParticipant.FIRST, theirs.currentTurnParticipant());
        ok(g -> theirs.update(g::set));
        assertEquals(MCGCMatchParticipant.SECOND, theirs.getCurrentPlayerParticipant());
        assertEquals(MCGCMatchParticipant.SECOND, theirs.currentTurnParticipant());
        assertEquals("e2e4", theirs.lastTurn().data());
        assertEquals(1, theirs.lastTurn().playerId());
        assertTrue(theirs.isParticipantReady(MCGCMatchParticipant.FIRST));
        assertEquals("white", theirs.getParticipantStartData(MCGCMatchParticipant.FIRST));
    }

    @Test
    public void participantOrderDecidesWhoMovesFirst() throws Exception {
        MCGCMatch match = match();
        ok(g -> match.sendParticipantOrder(MCGCMatchParticipant.SECOND, g::set));
        assertEquals(MCGCMatchParticipant.SECOND, match.firstTurnParticipant());
        login(2);
        ok(g -> match.sendReady(null, g::set));
        login(1);
        ok(g -> match.sendReady(null, g::set));
        assertEquals(MCGCMatchStatus.SECOND_PLAYER_TURN, match.status());
    }

    @Test
    public void readyKeepsStartDataAndStartsWhenBothAre() throws Exception {
        MCGCMatch match = match();
        ok(g -> match.sendReady(MCGCMatchTurn.createWithData("белые & e2=4"), g::set));
        assertTrue(match.isParticipantReady(MCGCMatchParticipant.FIRST));
        assertFalse(match.isParticipantReady(MCGCMatchParticipant.SECOND));
        assertEquals("белые & e2=4", match.getParticipantStartData(MCGCMatchParticipant.FIRST));
        assertEquals(MCGCMatchParticipant.UNKNOWN, match.currentTurnParticipant());
        login(2);
        ok(g -> match.sendReady(null, g::set));
        assertEquals(MCGCMatchParticipant.FIRST, match.currentTurnParticipant());
    }

    @Test
    public void turnPassesTheMove() throws Exception {
        MCGCMatch match = ready();
        ok(g -> match.sendTurn(MCGCMatchTurn.createWithData("e2e4"), g::set));
        assertEquals("e2e4", match.lastTurn().data());
        assertEquals(1, match.lastTurn().playerId());
        assertEquals(MCGCMatchStatus.SECOND_PLAYER_TURN, match.status());
    }

    @Test
    public void loadTurnsGivesAllTurnsInOrder() throws Exception {
        MCGCMatch match = ready();
        ok(g -> match.sendTurn(MCGCMatchTurn.createWithData("e2e4"), g::set));
        login(2);
        ok(g -> match.sendTurn(MCGCMatchTurn.createWithData("e7e5"), g::set));
        List<MCGCMatchTurn> turns = ok(g -> match.loadTurns(g::set));
        assertEquals(2, turns.size());
        assertEquals("e2e4", turns.get(0).data());
        assertEquals(1, turns.get(0).playerId());
        assertEquals("e7e5", turns.get(1).data());
        assertEquals(2, turns.get(1).playerId());
        assertTrue(turns.get(0).turnId() < turns.get(1).turnId());
    }

    @Test
    public void finishSetsTheResult() throws Exception {
        MCGCMatch match = ready();
        ok(g -> match.finish(MCGCMatchResult.SECOND_PLAYER_SURRENDER, g::set));
        assertEquals(MCGCMatchResult.SECOND_PLAYER_SURRENDER, match.result());
        assertEquals(MCGCMatchParticipant.UNKNOWN, match.currentTurnParticipant());
    }

    @Test
    public void serverRulesComeBackAsExceptions() throws Exception {
        MCGCMatchRequest request = create(1, "chess");
        login(2);
        ok(g -> request.confirm(g::set));
        login(3);
        assertEquals(4, error(g -> request.confirm(g::set)));
        MCGCMatch match = ready();
        login(2);
        assertEquals(4, error(g -> match.sendTurn(MCGCMatchTurn.createWithData("e7e5"), g::set)));
        login(3);
        assertEquals(4, error(g -> match.update(g::set)));
        assertEquals(1, match.matchId());
    }

    @Test
    public void unconfirmedRequestMakesNoMatch() throws Exception {
        MCGCMatchRequest request = create(1, "chess");
        assertEquals(57349, error(g -> MCGCMatch.createFromRequest(request, g::set)));
    }

    @Test
    public void clientErrors() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        MCGC.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + port, 1);
        assertEquals(57345, error(g -> MCGCMatchRequest.load(g::set)));
        HttpServer notJson = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notJson.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("no".getBytes());
            exchange.close();
        });
        notJson.start();
        MCGC.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + notJson.getAddress().getPort(), 1);
        assertEquals(57346, error(g -> MCGCMatch.load(MCGCMatchFilter.ALL, g::set)));
        notJson.stop(0);
    }

    @Test
    public void searchKeyIsAtMost255Characters() {
        MCGCMatchRequest request = new MCGCMatchRequest();
        request.setSearchKey("k".repeat(255));
        try {
            request.setSearchKey("k".repeat(256));
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(255, request.searchKey().length());
        }
    }
}
